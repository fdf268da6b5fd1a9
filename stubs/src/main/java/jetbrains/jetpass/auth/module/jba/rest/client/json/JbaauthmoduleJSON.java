// Stand-in for the sign-in server's client library: authentication module and user details types
package jetbrains.jetpass.auth.module.jba.rest.client.json;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import jetbrains.jetpass.auth.module.jba.rest.client.api.JBAAuthModule;
import jetbrains.jetpass.auth.module.rest.client.json.ExternalpasswordauthmoduleJSON;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", defaultImpl = JbaauthmoduleJSON.class)
@JsonTypeName("jbaauthmodule")
@XmlRootElement(name = "jbaauthmodule")
@XmlAccessorType(XmlAccessType.FIELD)
public class JbaauthmoduleJSON extends ExternalpasswordauthmoduleJSON implements JBAAuthModule {
  @XmlElement(name = "registrationEnabled")
  private Boolean registrationEnabled;

  public JbaauthmoduleJSON() {
  }

  @Nullable
  public Boolean isRegistrationEnabled() {
    return this.registrationEnabled;
  }

  @XmlTransient
  public void setRegistrationEnabled(@Nullable final Boolean registrationEnabled) {
    this.registrationEnabled = registrationEnabled;
  }

  protected boolean appendFields(@NotNull final StringBuilder builder, boolean first) {
    first = super.appendFields(builder, first);
    if (this.registrationEnabled != null) {
      builder.append(first ? "" : ", ").append("\"registrationEnabled\": ");
      first = false;
      builder.append(this.registrationEnabled);
    }
    return first;
  }
}
