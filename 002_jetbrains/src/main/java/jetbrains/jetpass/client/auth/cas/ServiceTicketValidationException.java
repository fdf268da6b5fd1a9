/*
 * Unchecked exception for a CAS service ticket that failed validation, with an optional cause.
 */
package jetbrains.jetpass.client.auth.cas;

public class ServiceTicketValidationException extends RuntimeException {

  public ServiceTicketValidationException(String message) {
    super(message);
  }

  public ServiceTicketValidationException(String message, Throwable cause) {
    super(message, cause);
  }
}
