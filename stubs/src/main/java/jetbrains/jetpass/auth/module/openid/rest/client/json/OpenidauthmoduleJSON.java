// Stand-in for the sign-in server's client library: authentication module and user details types
package jetbrains.jetpass.auth.module.openid.rest.client.json;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import jetbrains.jetpass.auth.module.openid.rest.client.api.OpenIDAuthModule;
import jetbrains.jetpass.auth.module.rest.client.json.ExternalauthmoduleJSON;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", defaultImpl = OpenidauthmoduleJSON.class)
@JsonTypeName("openidauthmodule")
@XmlRootElement(name = "openidauthmodule")
@XmlAccessorType(XmlAccessType.FIELD)
public class OpenidauthmoduleJSON extends ExternalauthmoduleJSON implements OpenIDAuthModule {
  @XmlElement(name = "emailSchema")
  private String emailSchema;
  @XmlElement(name = "firstNameSchema")
  private String firstNameSchema;
  @XmlElement(name = "lastNameSchema")
  private String lastNameSchema;
  @XmlElement(name = "fullNameSchema")
  private String fullNameSchema;
  @XmlElement(name = "avatarSchema")
  private String avatarSchema;
  @XmlElement(name = "urlPattern")
  private String urlPattern;
  @XmlElement(name = "iconUrl")
  private String iconUrl;

  public OpenidauthmoduleJSON() {
  }

  @Nullable
  public String getEmailSchema() {
    return this.emailSchema;
  }

  @Nullable
  public String getFirstNameSchema() {
    return this.firstNameSchema;
  }

  @Nullable
  public String getLastNameSchema() {
    return this.lastNameSchema;
  }

  @Nullable
  public String getFullNameSchema() {
    return this.fullNameSchema;
  }

  @Nullable
  public String getAvatarSchema() {
    return this.avatarSchema;
  }

  @Nullable
  public String getUrlPattern() {
    return this.urlPattern;
  }

  @Nullable
  public String getIconUrl() {
    return this.iconUrl;
  }

  @XmlTransient
  public void setEmailSchema(@Nullable final String emailSchema) {
    this.emailSchema = emailSchema;
  }

  @XmlTransient
  public void setFirstNameSchema(@Nullable final String firstNameSchema) {
    this.firstNameSchema = firstNameSchema;
  }

  @XmlTransient
  public void setLastNameSchema(@Nullable final String lastNameSchema) {
    this.lastNameSchema = lastNameSchema;
  }

  @XmlTransient
  public void setFullNameSchema(@Nullable final String fullNameSchema) {
    this.fullNameSchema = fullNameSchema;
  }

  @XmlTransient
  public void setAvatarSchema(@Nullable final String avatarSchema) {
    this.avatarSchema = avatarSchema;
  }

  @XmlTransient
  public void setUrlPattern(@Nullable final String urlPattern) {
    this.urlPattern = urlPattern;
  }

  @XmlTransient
  public void setIconUrl(@Nullable final String iconUrl) {
    this.iconUrl = iconUrl;
  }

  protected boolean appendFields(@NotNull final StringBuilder builder, boolean first) {
    first = super.appendFields(builder, first);
    if (this.emailSchema != null) {
      builder.append(first ? "" : ", ").append("\"emailSchema\": ");
      first = false;
      builder.append(this.emailSchema);
    }
    if (this.firstNameSchema != null) {
      builder.append(first ? "" : ", ").append("\"firstNameSchema\": ");
      first = false;
      builder.append(this.firstNameSchema);
    }
    if (this.lastNameSchema != null) {
      builder.append(first ? "" : ", ").append("\"lastNameSchema\": ");
      first = false;
      builder.append(this.lastNameSchema);
    }
    if (this.fullNameSchema != null) {
      builder.append(first ? "" : ", ").append("\"fullNameSchema\": ");
      first = false;
      builder.append(this.fullNameSchema);
    }
    if (this.avatarSchema != null) {
      builder.append(first ? "" : ", ").append("\"avatarSchema\": ");
      first = false;
      builder.append(this.avatarSchema);
    }
    if (this.urlPattern != null) {
      builder.append(first ? "" : ", ").append("\"urlPattern\": ");
      first = false;
      builder.append(this.urlPattern);
    }
    if (this.iconUrl != null) {
      builder.append(first ? "" : ", ").append("\"iconUrl\": ");
      first = false;
      builder.append(this.iconUrl);
    }
    return first;
  }
}
