// Stand-in for the sign-in server's client library: authentication module and user details types
package jetbrains.jetpass.auth.module.core.rest.client.json;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import jetbrains.jetpass.auth.module.core.rest.client.api.CoreAuthModule;
import jetbrains.jetpass.rest.dto.AuthmoduleJSON;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", defaultImpl = CoreauthmoduleJSON.class)
@JsonTypeName("coreauthmodule")
@XmlRootElement(name = "coreauthmodule")
@XmlAccessorType(XmlAccessType.FIELD)
public class CoreauthmoduleJSON extends AuthmoduleJSON implements CoreAuthModule {
  @XmlElement(name = "registrationEnabled")
  private Boolean registrationEnabled;
  @XmlElement(name = "captchaEnabled")
  private Boolean captchaEnabled;
  @XmlElement(name = "captchaPublicKey")
  private String captchaPublicKey;
  @XmlElement(name = "captchaPrivateKey")
  private String captchaPrivateKey;

  public CoreauthmoduleJSON() {
  }

  @Nullable
  public Boolean isRegistrationEnabled() {
    return this.registrationEnabled;
  }

  @Nullable
  public Boolean isCaptchaEnabled() {
    return this.captchaEnabled;
  }

  @Nullable
  public String getCaptchaPublicKey() {
    return this.captchaPublicKey;
  }

  @Nullable
  public String getCaptchaPrivateKey() {
    return this.captchaPrivateKey;
  }

  @XmlTransient
  public void setRegistrationEnabled(@Nullable final Boolean registrationEnabled) {
    this.registrationEnabled = registrationEnabled;
  }

  @XmlTransient
  public void setCaptchaEnabled(@Nullable final Boolean captchaEnabled) {
    this.captchaEnabled = captchaEnabled;
  }

  @XmlTransient
  public void setCaptchaPublicKey(@Nullable final String captchaPublicKey) {
    this.captchaPublicKey = captchaPublicKey;
  }

  @XmlTransient
  public void setCaptchaPrivateKey(@Nullable final String captchaPrivateKey) {
    this.captchaPrivateKey = captchaPrivateKey;
  }

  protected boolean appendFields(@NotNull final StringBuilder builder, boolean first) {
    first = super.appendFields(builder, first);
    if (this.registrationEnabled != null) {
      builder.append(first ? "" : ", ").append("\"registrationEnabled\": ");
      first = false;
      builder.append(this.registrationEnabled);
    }
    if (this.captchaEnabled != null) {
      builder.append(first ? "" : ", ").append("\"captchaEnabled\": ");
      first = false;
      builder.append(this.captchaEnabled);
    }
    if (this.captchaPublicKey != null) {
      builder.append(first ? "" : ", ").append("\"captchaPublicKey\": ");
      first = false;
      builder.append(this.captchaPublicKey);
    }
    if (this.captchaPrivateKey != null) {
      builder.append(first ? "" : ", ").append("\"captchaPrivateKey\": ");
      first = false;
      builder.append(this.captchaPrivateKey);
    }
    return first;
  }
}
