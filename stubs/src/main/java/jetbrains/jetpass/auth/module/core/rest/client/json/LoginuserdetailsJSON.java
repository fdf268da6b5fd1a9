// Stand-in for the sign-in server's client library: authentication module and user details types
package jetbrains.jetpass.auth.module.core.rest.client.json;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import jetbrains.jetpass.auth.module.core.rest.client.api.LoginUserDetails;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", defaultImpl = LoginuserdetailsJSON.class)
@JsonTypeName("loginuserdetails")
@XmlRootElement(name = "loginuserdetails")
@XmlAccessorType(XmlAccessType.FIELD)
public class LoginuserdetailsJSON extends CoreuserdetailsJSON implements LoginUserDetails {
  @XmlElement(name = "login")
  private String login;

  public LoginuserdetailsJSON() {
  }

  @Nullable
  public String getLogin() {
    return this.login;
  }

  @XmlTransient
  public void setLogin(@Nullable final String login) {
    this.login = login;
  }

  protected boolean appendFields(@NotNull final StringBuilder builder, boolean first) {
    first = super.appendFields(builder, first);
    if (this.login != null) {
      builder.append(first ? "" : ", ").append("\"login\": ");
      first = false;
      builder.append(this.login);
    }
    return first;
  }
}
