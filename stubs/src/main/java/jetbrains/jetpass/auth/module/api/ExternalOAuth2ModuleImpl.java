// Stand-in for the sign-in server's client library: plain implementations of the authentication module types
package jetbrains.jetpass.auth.module.api;

import jetbrains.jetpass.auth.module.rest.client.api.ExternalOAuth2AuthModule;

public abstract class ExternalOAuth2ModuleImpl extends ExternalAuthModuleImpl implements ExternalOAuth2AuthModule {
  private String myClientId;
  private String myClientSecret;
  private String myRedirectUri;
  private String myIconUrl;

  public ExternalOAuth2ModuleImpl() {
  }

  public String getClientId() {
    return myClientId;
  }

  public void setClientId(final String value) {
    myClientId = value;
  }

  public String getClientSecret() {
    return myClientSecret;
  }

  public void setClientSecret(final String value) {
    myClientSecret = value;
  }

  public String getRedirectUri() {
    return myRedirectUri;
  }

  public void setRedirectUri(final String value) {
    myRedirectUri = value;
  }

  public String getIconUrl() {
    return myIconUrl;
  }

  public void setIconUrl(final String value) {
    myIconUrl = value;
  }
}
