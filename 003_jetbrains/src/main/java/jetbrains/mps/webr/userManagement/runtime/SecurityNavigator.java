/*
 * Declares login and logout navigation: building redirect responses to the login page and after
 * login or logout, logging in or out with a principal, and storing the URL to return to.
 */
package jetbrains.mps.webr.userManagement.runtime;

import webr.framework.runtime.response.ResponseAction;

public interface SecurityNavigator {
  ResponseAction getRedirectToLoginAction();

  ResponseAction getLoginResponseAction(Object principal, boolean rememberMe);

  void logout(String requestedURL);

  void logout(String requestedURL, String logoutRedirectUrl);

  ResponseAction getLogoutResponseAction();

  boolean doOnLoginAction();

  void login(Object principal, boolean rememberMe);

  String getLoginController();

  String getLoginAction();

  String getLoginTemplate();

  String getAfterLoginUrl();

  void saveRequestedUrl(String url);
}
