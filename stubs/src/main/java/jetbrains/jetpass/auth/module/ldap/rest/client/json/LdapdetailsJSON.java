// Stand-in for the sign-in server's client library: authentication module and user details types
package jetbrains.jetpass.auth.module.ldap.rest.client.json;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import jetbrains.jetpass.auth.module.ldap.rest.client.api.LdapUserDetails;
import jetbrains.jetpass.rest.dto.DetailsJSON;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", defaultImpl = LdapdetailsJSON.class)
@JsonTypeName("ldapdetails")
@XmlRootElement(name = "ldapdetails")
@XmlAccessorType(XmlAccessType.FIELD)
public class LdapdetailsJSON extends DetailsJSON implements LdapUserDetails {
  @XmlElement(name = "userid")
  private String userid;
  @XmlElement(name = "fullName")
  private String fullName;
  @XmlElement(name = "changePasswordUrl")
  private String changePasswordUrl;

  public LdapdetailsJSON() {
  }

  @Nullable
  public String getUserid() {
    return this.userid;
  }

  @Nullable
  public String getFullName() {
    return this.fullName;
  }

  @Nullable
  public String getChangePasswordUrl() {
    return this.changePasswordUrl;
  }

  @XmlTransient
  public void setUserid(@Nullable final String userid) {
    this.userid = userid;
  }

  @XmlTransient
  public void setFullName(@Nullable final String fullName) {
    this.fullName = fullName;
  }

  @XmlTransient
  public void setChangePasswordUrl(@Nullable final String changePasswordUrl) {
    this.changePasswordUrl = changePasswordUrl;
  }

  protected boolean appendFields(@NotNull final StringBuilder builder, boolean first) {
    first = super.appendFields(builder, first);
    if (this.userid != null) {
      builder.append(first ? "" : ", ").append("\"userid\": ");
      first = false;
      builder.append(this.userid);
    }
    if (this.fullName != null) {
      builder.append(first ? "" : ", ").append("\"fullName\": ");
      first = false;
      builder.append(this.fullName);
    }
    if (this.changePasswordUrl != null) {
      builder.append(first ? "" : ", ").append("\"changePasswordUrl\": ");
      first = false;
      builder.append(this.changePasswordUrl);
    }
    return first;
  }
}
