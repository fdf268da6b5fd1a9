/*
 * Unchecked exception that AuthentificationExceptionMapper turns into a 401 response carrying a
 * ticket-sharing challenge header.
 */
package jetbrains.youtrack.integration.zendesk.rest;

public class AuthentificationException extends RuntimeException {

  public AuthentificationException() {
    super();
  }

  public AuthentificationException(String msg) {
    super(msg);
  }
}
