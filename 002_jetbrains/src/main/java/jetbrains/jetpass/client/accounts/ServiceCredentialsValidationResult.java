/*
 * Holds the outcome of checking a service's credentials: a Status and a message that defaults to
 * that status's fixed text. The three boolean getters read the status as nested levels, where
 * verified implies secret valid, and secret valid implies registered.
 */
package jetbrains.jetpass.client.accounts;

import org.jetbrains.annotations.NotNull;

public class ServiceCredentialsValidationResult {

  private String myMessage;

  private Status myStatus;

  public ServiceCredentialsValidationResult(@NotNull Status status) {
    this(status, status.getMessage());
  }

  /**
   * Lets a caller give its own message, as OTHER's text expects. Both setters are private, so an
   * instance never changes after construction.
   */
  public ServiceCredentialsValidationResult(@NotNull Status status, @NotNull String message) {
    setStatus(status);
    setMessage(message);
  }

  public String getMessage() {
    return myMessage;
  }

  private void setMessage(String message) {
    this.myMessage = message;
  }

  public Status getStatus() {
    return myStatus;
  }

  private void setStatus(Status status) {
    this.myStatus = status;
  }

  /**
   * Also true for a wrong secret, because the service is known but its secret was rejected.
   */
  public boolean getRegistered() {
    return getStatus() == Status.OK || getStatus() == Status.SERVICE_WRONG_SECRET || getStatus() == Status.SERVICE_NOT_VERIFIED;
  }

  /**
   * Narrower than registered: SERVICE_WRONG_SECRET fails here.
   */
  public boolean getSecretValid() {
    return getStatus() == Status.OK || getStatus() == Status.SERVICE_NOT_VERIFIED;
  }

  /**
   * Only OK passes, so SERVICE_NOT_VERIFIED is registered with a valid secret but not verified.
   */
  public boolean getVerified() {
    return getStatus() == Status.OK;
  }

  public enum Status {
    EMPTY_URL("Empty Ring URL"),
    MALFORMED_URL("Malformed Ring URL"),
    UNKNOWN_HOST("Unknown host in Ring URL"),
    CANT_CONNECT("Can't connect to Ring"),
    TIMEOUT("Connection to Ring timed out"),
    WRONG_URL("Wrong Ring URL"),
    SERVICE_CREDENTIALS_UNDEFINED("Service credentials are undefined"),
    SERVICE_NOT_REGISTERED("Service is not registered in Ring"),
    SERVICE_WRONG_SECRET("Service is registered in Ring but with the different client secret"),
    SERVICE_NOT_VERIFIED("Service isn't verified in Ring"),
    OTHER("Service responded with unknown response. See message."),
    OK("Service is registered and verified in Ring");

    private String message;

    Status(String message) {
      this.message = message;
    }

    public String getMessage() {
      return message;
    }
  }
}
