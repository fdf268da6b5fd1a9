/*
 * Outcome of a connection check: a message plus registered, verified and successful flags. The
 * fixed outcomes are shared constants, so callers can compare them with ==, while OTHER builds a
 * fresh unsuccessful result for any other message. The flags follow the setup steps: URL and
 * connection errors set neither flag, a wrong secret or an unverified service is registered only,
 * root-user problems are registered and verified, and only OK is successful.
 */
package jetbrains.youtrack.ring.login;

public class ConnectionTestResult {
  public static final ConnectionTestResult EMPTY_URL = new ConnectionTestResult("Empty Ring URL", false, false);
  public static final ConnectionTestResult MALFORMED_URL = new ConnectionTestResult("Malformed Ring URL", false, false);
  public static final ConnectionTestResult UNKNOWN_HOST = new ConnectionTestResult("Unknown host in Ring URL", false, false);
  public static final ConnectionTestResult CANT_CONNECT = new ConnectionTestResult("Can't connect to Ring", false, false);
  public static final ConnectionTestResult TIMEOUT = new ConnectionTestResult("Connection to Ring timed out", false, false);
  public static final ConnectionTestResult WRONG_URL = new ConnectionTestResult("Wrong Ring URL", false, false);
  public static final ConnectionTestResult SERVICE_NOT_REGISTERED = new ConnectionTestResult("YouTrack is not registered in Ring", false, false);
  public static final ConnectionTestResult SERVICE_WRONG_SECRET = new ConnectionTestResult("YouTrack is registered in Ring but its service ID and secret do not match", true, false);
  public static final ConnectionTestResult SERVICE_NOT_VERIFIED = new ConnectionTestResult("YouTrack isn't verified in Ring", true, false);
  public static final ConnectionTestResult ROOT_NOT_EXPORTED = new ConnectionTestResult("YouTrack user 'root' is not exported to Ring yet", true, true);
  public static final ConnectionTestResult ROOT_UNRESOLVED = new ConnectionTestResult("Ring user linked with YouTrack root can't be resolved", true, true);
  public static final ConnectionTestResult OK = new ConnectionTestResult("Active and working", true, true, true);

  private String message;
  private boolean successful, registered, verified;

  private ConnectionTestResult(String message, boolean registered, boolean verified) {
    this(message, registered, verified, false);
  }

  private ConnectionTestResult(String message, boolean registered, boolean verified, boolean successful) {
    // Every unsuccessful result gets the "Not active: " prefix. For example, TIMEOUT reads "Not
    // active: Connection to Ring timed out", while OK keeps "Active and working".
    this.message = (successful ? "" : "Not active: ") + message;
    this.registered = registered;
    this.verified = verified;
    this.successful = successful;
  }

  public String getMessage() {
    return message;
  }

  public boolean isRegistered() {
    return registered;
  }

  public boolean isVerified() {
    return verified;
  }

  public boolean isSuccessful() {
    return successful;
  }

  /**
   * Always unsuccessful, so the message gets the prefix. A null message, such as from an exception
   * without one, becomes "Not active: null".
   */
  public static ConnectionTestResult OTHER(String message, boolean registered, boolean verified) {
    return new ConnectionTestResult(message, registered, verified);
  }
}
