// Stand-in for the sign-in server's client library: authentication module and user details types
package jetbrains.jetpass.auth.module.rest.client.json;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import jetbrains.jetpass.auth.module.rest.client.api.ExternalOAuth2AuthModule;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", defaultImpl = Externaloauth2moduleJSON.class)
@JsonTypeName("externaloauth2module")
@XmlRootElement(name = "externaloauth2module")
@XmlAccessorType(XmlAccessType.FIELD)
public class Externaloauth2moduleJSON extends ExternalauthmoduleJSON implements ExternalOAuth2AuthModule {
  @XmlElement(name = "clientId")
  private String clientId;
  @XmlElement(name = "clientSecret")
  private String clientSecret;
  @XmlElement(name = "redirectUri")
  private String redirectUri;
  @XmlElement(name = "iconUrl")
  private String iconUrl;

  public Externaloauth2moduleJSON() {
  }

  @Nullable
  public String getClientId() {
    return this.clientId;
  }

  @Nullable
  public String getClientSecret() {
    return this.clientSecret;
  }

  @Nullable
  public String getRedirectUri() {
    return this.redirectUri;
  }

  @Nullable
  public String getIconUrl() {
    return this.iconUrl;
  }

  @XmlTransient
  public void setClientId(@Nullable final String clientId) {
    this.clientId = clientId;
  }

  @XmlTransient
  public void setClientSecret(@Nullable final String clientSecret) {
    this.clientSecret = clientSecret;
  }

  @XmlTransient
  public void setRedirectUri(@Nullable final String redirectUri) {
    this.redirectUri = redirectUri;
  }

  @XmlTransient
  public void setIconUrl(@Nullable final String iconUrl) {
    this.iconUrl = iconUrl;
  }

  protected boolean appendFields(@NotNull final StringBuilder builder, boolean first) {
    first = super.appendFields(builder, first);
    if (this.clientId != null) {
      builder.append(first ? "" : ", ").append("\"clientId\": ");
      first = false;
      builder.append(this.clientId);
    }
    if (this.clientSecret != null) {
      builder.append(first ? "" : ", ").append("\"clientSecret\": ");
      first = false;
      builder.append(this.clientSecret);
    }
    if (this.redirectUri != null) {
      builder.append(first ? "" : ", ").append("\"redirectUri\": ");
      first = false;
      builder.append(this.redirectUri);
    }
    if (this.iconUrl != null) {
      builder.append(first ? "" : ", ").append("\"iconUrl\": ");
      first = false;
      builder.append(this.iconUrl);
    }
    return first;
  }
}
