/*
 * Unchecked exception with an optional message, answered with a 403 response by
 * ForbiddenExceptionMapper.
 */
package jetbrains.mps.webr.rpc.rest.runtime;

public class ForbiddenException extends RuntimeException {
  public ForbiddenException() {
  }

  public ForbiddenException(String msg) {
    super(msg);
  }
}
