/*
 * Avatar subtype named "gravatar" that adds an email to the inherited url and pictureUrl. Unlike
 * the other avatar subtypes shown, it has no copy constructor and implements no extra interface.
 * appendFields writes the parent's values first, then the email.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", defaultImpl = GravatarJSON.class)
@JsonTypeName("gravatar")
@XmlRootElement(name = "gravatar")
@XmlAccessorType(XmlAccessType.FIELD)
public class GravatarJSON extends AvatarJSON {
  @XmlElement(name = "email")
  private String email;

  public GravatarJSON() {
  }

  @Nullable
  public String getEmail() {
    return this.email;
  }

  @XmlTransient
  public void setEmail(@Nullable final String email) {
    this.email = email;
  }

  /**
   * Example: url u and email e give {"url": u, "email": e}. With only the email set, the output is
   * {"email": e} with no leading comma.
   */
  protected boolean appendFields(@NotNull final StringBuilder builder, boolean first) {
    first = super.appendFields(builder, first);
    if (this.email != null) {
      builder.append(first ? "" : ", ").append("\"email\": ");
      first = false;
      builder.append(this.email);
    }
    return first;
  }
}
