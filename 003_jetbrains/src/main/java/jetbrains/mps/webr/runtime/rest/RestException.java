/*
 * Unchecked exception that carries an HTTP status code beside its message.
 */
package jetbrains.mps.webr.runtime.rest;

/**
 * A REST call failed; answered with the message and the HTTP status code.
 */
public class RestException extends RuntimeException {
  /**
   * Set once at construction; the value is not range-checked.
   */
  private final int statusCode;

  public RestException(String message, int statusCode) {
    super(message);
    this.statusCode = statusCode;
  }

  public int getStatusCode() {
    return statusCode;
  }
}
