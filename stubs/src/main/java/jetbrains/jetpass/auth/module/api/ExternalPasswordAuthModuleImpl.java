// Stand-in for the sign-in server's client library: plain implementations of the authentication module types
package jetbrains.jetpass.auth.module.api;

import jetbrains.jetpass.auth.module.rest.client.api.ExternalPasswordAuthModule;

public abstract class ExternalPasswordAuthModuleImpl extends ExternalAuthModuleImpl implements ExternalPasswordAuthModule {
  private Boolean myAllowedToSavePassword;
  private String myChangePasswordUri;

  public ExternalPasswordAuthModuleImpl() {
  }

  public Boolean isAllowedToSavePassword() {
    return myAllowedToSavePassword;
  }

  public Boolean getAllowedToSavePassword() {
    return myAllowedToSavePassword;
  }

  public void setAllowedToSavePassword(final Boolean value) {
    myAllowedToSavePassword = value;
  }

  public String getChangePasswordUri() {
    return myChangePasswordUri;
  }

  public void setChangePasswordUri(final String value) {
    myChangePasswordUri = value;
  }
}
