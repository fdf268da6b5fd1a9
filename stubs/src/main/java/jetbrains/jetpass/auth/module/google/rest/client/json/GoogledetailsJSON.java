// Stand-in for the sign-in server's client library: authentication module and user details types
package jetbrains.jetpass.auth.module.google.rest.client.json;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import jetbrains.jetpass.auth.module.google.rest.client.api.GoogleUserDetails;
import jetbrains.jetpass.rest.dto.DetailsJSON;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", defaultImpl = GoogledetailsJSON.class)
@JsonTypeName("googledetails")
@XmlRootElement(name = "googledetails")
@XmlAccessorType(XmlAccessType.FIELD)
public class GoogledetailsJSON extends DetailsJSON implements GoogleUserDetails {
  @XmlElement(name = "identifier")
  private String identifier;
  @XmlElement(name = "fullName")
  private String fullName;
  @XmlElement(name = "avatar")
  private String avatar;

  public GoogledetailsJSON() {
  }

  @Nullable
  public String getIdentifier() {
    return this.identifier;
  }

  @Nullable
  public String getFullName() {
    return this.fullName;
  }

  @Nullable
  public String getAvatar() {
    return this.avatar;
  }

  @XmlTransient
  public void setIdentifier(@Nullable final String identifier) {
    this.identifier = identifier;
  }

  @XmlTransient
  public void setFullName(@Nullable final String fullName) {
    this.fullName = fullName;
  }

  @XmlTransient
  public void setAvatar(@Nullable final String avatar) {
    this.avatar = avatar;
  }

  protected boolean appendFields(@NotNull final StringBuilder builder, boolean first) {
    first = super.appendFields(builder, first);
    if (this.identifier != null) {
      builder.append(first ? "" : ", ").append("\"identifier\": ");
      first = false;
      builder.append(this.identifier);
    }
    if (this.fullName != null) {
      builder.append(first ? "" : ", ").append("\"fullName\": ");
      first = false;
      builder.append(this.fullName);
    }
    if (this.avatar != null) {
      builder.append(first ? "" : ", ").append("\"avatar\": ");
      first = false;
      builder.append(this.avatar);
    }
    return first;
  }
}
