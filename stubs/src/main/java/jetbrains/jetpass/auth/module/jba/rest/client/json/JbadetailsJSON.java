// Stand-in for the sign-in server's client library: authentication module and user details types
package jetbrains.jetpass.auth.module.jba.rest.client.json;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import jetbrains.jetpass.auth.module.jba.rest.client.api.JBAUserDetails;
import jetbrains.jetpass.rest.dto.DetailsJSON;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", defaultImpl = JbadetailsJSON.class)
@JsonTypeName("jbadetails")
@XmlRootElement(name = "jbadetails")
@XmlAccessorType(XmlAccessType.FIELD)
public class JbadetailsJSON extends DetailsJSON implements JBAUserDetails {
  @XmlElement(name = "login")
  private String login;
  @XmlElement(name = "firstName")
  private String firstName;
  @XmlElement(name = "lastName")
  private String lastName;
  @XmlElement(name = "changePasswordUrl")
  private String changePasswordUrl;

  public JbadetailsJSON() {
  }

  @Nullable
  public String getLogin() {
    return this.login;
  }

  @Nullable
  public String getFirstName() {
    return this.firstName;
  }

  @Nullable
  public String getLastName() {
    return this.lastName;
  }

  @Nullable
  public String getChangePasswordUrl() {
    return this.changePasswordUrl;
  }

  @XmlTransient
  public void setLogin(@Nullable final String login) {
    this.login = login;
  }

  @XmlTransient
  public void setFirstName(@Nullable final String firstName) {
    this.firstName = firstName;
  }

  @XmlTransient
  public void setLastName(@Nullable final String lastName) {
    this.lastName = lastName;
  }

  @XmlTransient
  public void setChangePasswordUrl(@Nullable final String changePasswordUrl) {
    this.changePasswordUrl = changePasswordUrl;
  }

  protected boolean appendFields(@NotNull final StringBuilder builder, boolean first) {
    first = super.appendFields(builder, first);
    if (this.login != null) {
      builder.append(first ? "" : ", ").append("\"login\": ");
      first = false;
      builder.append(this.login);
    }
    if (this.firstName != null) {
      builder.append(first ? "" : ", ").append("\"firstName\": ");
      first = false;
      builder.append(this.firstName);
    }
    if (this.lastName != null) {
      builder.append(first ? "" : ", ").append("\"lastName\": ");
      first = false;
      builder.append(this.lastName);
    }
    if (this.changePasswordUrl != null) {
      builder.append(first ? "" : ", ").append("\"changePasswordUrl\": ");
      first = false;
      builder.append(this.changePasswordUrl);
    }
    return first;
  }
}
