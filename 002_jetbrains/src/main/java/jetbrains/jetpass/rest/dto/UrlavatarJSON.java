/*
 * Adds an avatar URL to the avatar fields inherited from AvatarJSON and is registered with Jackson
 * under the type name "urlavatar" on the "type" property. There is only a no-argument constructor,
 * so instances are filled through the setters or by deserialization.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import jetbrains.jetpass.api.authority.profile.URLAvatar;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", defaultImpl = UrlavatarJSON.class)
@JsonTypeName("urlavatar")
@XmlRootElement(name = "urlavatar")
@XmlAccessorType(XmlAccessType.FIELD)
public class UrlavatarJSON extends AvatarJSON implements URLAvatar {
  @XmlElement(name = "avatarUrl")
  private String avatarUrl;

  public UrlavatarJSON() {
  }

  @Nullable
  public String getAvatarUrl() {
    return this.avatarUrl;
  }

  @XmlTransient
  public void setAvatarUrl(@Nullable final String avatarUrl) {
    this.avatarUrl = avatarUrl;
  }

  /**
   * Lets the inherited appendFields write its fields first and carries its returned flag forward,
   * so avatarUrl gets a ", " before it only when something was already written.
   */
  protected boolean appendFields(@NotNull final StringBuilder builder, boolean first) {
    first = super.appendFields(builder, first);
    if (this.avatarUrl != null) {
      builder.append(first ? "" : ", ").append("\"avatarUrl\": ");
      first = false;
      builder.append(this.avatarUrl);
    }
    return first;
  }
}
