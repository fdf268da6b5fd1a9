// Stand-in for the sign-in server's client library: authentication module and user details types
package jetbrains.jetpass.auth.module.github.rest.client.json;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import jetbrains.jetpass.auth.module.github.rest.client.api.GithubUserDetails;
import jetbrains.jetpass.rest.dto.DetailsJSON;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", defaultImpl = GithubdetailsJSON.class)
@JsonTypeName("githubdetails")
@XmlRootElement(name = "githubdetails")
@XmlAccessorType(XmlAccessType.FIELD)
public class GithubdetailsJSON extends DetailsJSON implements GithubUserDetails {
  @XmlElement(name = "login")
  private String login;
  @XmlElement(name = "fullName")
  private String fullName;
  @XmlElement(name = "avatar")
  private String avatar;

  public GithubdetailsJSON() {
  }

  @Nullable
  public String getLogin() {
    return this.login;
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
  public void setLogin(@Nullable final String login) {
    this.login = login;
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
    if (this.login != null) {
      builder.append(first ? "" : ", ").append("\"login\": ");
      first = false;
      builder.append(this.login);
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
