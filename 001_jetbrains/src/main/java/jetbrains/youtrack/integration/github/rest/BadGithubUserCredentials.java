/*
 * Exception for failed GitHub logins whose localized message names the user's login. The second
 * constructor also puts the HTTP status code the server returned into the message, as its second
 * argument.
 */
package jetbrains.youtrack.integration.github.rest;

import jetbrains.mps.internationalization.runtime.LocalizationObject;

public class BadGithubUserCredentials extends GithubException {
  public BadGithubUserCredentials(String userLogin) {
    super(new LocalizationObject("BadGithubUserCredentials.Wrong_credentials_for_user_{0}", new Object[]{userLogin}));
  }
  public BadGithubUserCredentials(String userLogin, int statusCode) {
    super(new LocalizationObject("BadGithubUserCredentials.Wrong_credentials_for_user_{0}_Server_returned_status_code_{1}", new Object[]{userLogin, Integer.valueOf(statusCode)}));
  }
}
