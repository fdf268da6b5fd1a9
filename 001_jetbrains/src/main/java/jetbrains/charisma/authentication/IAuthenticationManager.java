package jetbrains.charisma.authentication;

import jetbrains.exodus.entitystore.Entity;

import webr.framework.runtime.response.ResponseAction;

public interface IAuthenticationManager {
  public Entity authorize(LoginContext context);

  LoginUrlBuilder getLogin();

  LogoutUrlBuilder getLogout();

  void logout(String returnTo, String redirectTo);

  void logout(String returnTo);

  String getRegistrationUrl();

  /**
   * Sends the user to the login page, which shows the error; after signing in the user goes on to
   * returnTo.
   */
  ResponseAction redirectToLoginWithError(String returnTo, String error);

  /**
   * Each setter returns the builder for chaining. url() may return null when no URL can be
   * assembled.
   */
  public interface LoginUrlBuilder {
    LoginUrlBuilder bookmarklet();

    LoginUrlBuilder withUsername(String username);

    LoginUrlBuilder withMessage(String message);

    LoginUrlBuilder gateway();

    LoginUrlBuilder renew();

    /**
     * Where to go after signing in.
     */
    LoginUrlBuilder returnTo(String returnTo);

    /**
     * Assemble Full URL (if possible) and return as a String type.
     *
     * @return the assembled URL
     */
    String url();

  }

  public interface LogoutUrlBuilder {
    LogoutUrlBuilder bookmarklet();

    /**
     * Assemble Full URL (if possible) and return as a String type.
     */
    String url();
  }

}
