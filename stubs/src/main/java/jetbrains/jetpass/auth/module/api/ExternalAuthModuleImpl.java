// Stand-in for the sign-in server's client library: plain implementations of the authentication module types
package jetbrains.jetpass.auth.module.api;

import jetbrains.jetpass.api.ssl.KeyStore;
import jetbrains.jetpass.auth.module.rest.client.api.ExternalAuthModule;
import jetbrains.jetpass.pojo.api.authority.BaseAuthModuleImpl;

public abstract class ExternalAuthModuleImpl extends BaseAuthModuleImpl implements ExternalAuthModule {
  private String myServerUrl;
  private Integer myConnectionTimeout;
  private Integer myReadTimeout;
  private Boolean myAllowedCreateNewUsers;
  private KeyStore myKeyStore;

  public ExternalAuthModuleImpl() {
  }

  public String getServerUrl() {
    return myServerUrl;
  }

  public void setServerUrl(final String value) {
    myServerUrl = value;
  }

  public Integer getConnectionTimeout() {
    return myConnectionTimeout;
  }

  public void setConnectionTimeout(final Integer value) {
    myConnectionTimeout = value;
  }

  public Integer getReadTimeout() {
    return myReadTimeout;
  }

  public void setReadTimeout(final Integer value) {
    myReadTimeout = value;
  }

  public Boolean isAllowedCreateNewUsers() {
    return myAllowedCreateNewUsers;
  }

  public Boolean getAllowedCreateNewUsers() {
    return myAllowedCreateNewUsers;
  }

  public void setAllowedCreateNewUsers(final Boolean value) {
    myAllowedCreateNewUsers = value;
  }

  public KeyStore getKeyStore() {
    return myKeyStore;
  }

  public void setKeyStore(final KeyStore value) {
    myKeyStore = value;
  }
}
