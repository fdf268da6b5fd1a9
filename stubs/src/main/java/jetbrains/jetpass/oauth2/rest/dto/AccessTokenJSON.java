// Stand-in for the sign-in server's client library: the token endpoint response.
package jetbrains.jetpass.oauth2.rest.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "accessToken")
@XmlAccessorType(XmlAccessType.FIELD)
public class AccessTokenJSON {
  @XmlElement(name = "id_token")
  private String id_token;
  @XmlElement(name = "access_token")
  private String access_token;
  @XmlElement(name = "token_type")
  private String token_type;
  @XmlElement(name = "expires_in")
  private Integer expires_in;
  @XmlElement(name = "refresh_token")
  private String refresh_token;
  @XmlElement(name = "scope")
  private String scope;

  public String getId_token() {
    return id_token;
  }

  public String getAccess_token() {
    return access_token;
  }

  public String getToken_type() {
    return token_type;
  }

  public Integer getExpires_in() {
    return expires_in;
  }

  public String getRefresh_token() {
    return refresh_token;
  }

  public String getScope() {
    return scope;
  }
}
