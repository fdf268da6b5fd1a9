/*
 * Unchecked exception that BadRequestExceptionMapper turns into an HTTP 400 response.
 */
package jetbrains.mps.webr.rpc.rest.runtime;

public class BadRequestException extends RuntimeException {
  public BadRequestException() {

  }

  public BadRequestException(String s) {
    super(s);
  }
}
