/*
 * Unchecked exception with an optional message, answered with a 401 response by
 * UnauthorizedExceptionMapper.
 */
package jetbrains.mps.webr.rpc.rest.runtime;

public class UnauthorizedException extends RuntimeException {
  public UnauthorizedException() {
  }

  public UnauthorizedException(String msg) {
    super(msg);
  }
}
