// Stand-in for the sign-in server's client library: authentication module and user details types
package jetbrains.jetpass.auth.module.rest.client.json;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import jetbrains.jetpass.auth.module.rest.client.api.ExternalPasswordAuthModule;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", defaultImpl = ExternalpasswordauthmoduleJSON.class)
@JsonTypeName("externalpasswordauthmodule")
@XmlRootElement(name = "externalpasswordauthmodule")
@XmlAccessorType(XmlAccessType.FIELD)
public class ExternalpasswordauthmoduleJSON extends ExternalauthmoduleJSON implements ExternalPasswordAuthModule {
  @XmlElement(name = "allowedToSavePassword")
  private Boolean allowedToSavePassword;
  @XmlElement(name = "changePasswordUri")
  private String changePasswordUri;

  public ExternalpasswordauthmoduleJSON() {
  }

  @Nullable
  public Boolean isAllowedToSavePassword() {
    return this.allowedToSavePassword;
  }

  @Nullable
  public String getChangePasswordUri() {
    return this.changePasswordUri;
  }

  @XmlTransient
  public void setAllowedToSavePassword(@Nullable final Boolean allowedToSavePassword) {
    this.allowedToSavePassword = allowedToSavePassword;
  }

  @XmlTransient
  public void setChangePasswordUri(@Nullable final String changePasswordUri) {
    this.changePasswordUri = changePasswordUri;
  }

  protected boolean appendFields(@NotNull final StringBuilder builder, boolean first) {
    first = super.appendFields(builder, first);
    if (this.allowedToSavePassword != null) {
      builder.append(first ? "" : ", ").append("\"allowedToSavePassword\": ");
      first = false;
      builder.append(this.allowedToSavePassword);
    }
    if (this.changePasswordUri != null) {
      builder.append(first ? "" : ", ").append("\"changePasswordUri\": ");
      first = false;
      builder.append(this.changePasswordUri);
    }
    return first;
  }
}
