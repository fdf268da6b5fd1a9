/*
 * Core user details that add one login string to BaseCoreUserDetailsImpl. The login is null until
 * setLogin stores it unchanged.
 */
package jetbrains.jetpass.auth.module.core.api;

import jetbrains.jetpass.auth.module.core.rest.client.api.LoginUserDetails;

public class LoginUserDetailsImpl extends BaseCoreUserDetailsImpl implements LoginUserDetails {

  /* properties */

  private String myLogin;

  /* properties accessors */

  public String getLogin() {
    return myLogin;
  }

  public void setLogin(final String value) {
    myLogin = value;
  }
}
