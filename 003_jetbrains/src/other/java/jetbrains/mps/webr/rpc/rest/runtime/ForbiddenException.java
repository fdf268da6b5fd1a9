package jetbrains.mps.webr.rpc.rest.runtime;

public class ForbiddenException extends RuntimeException {
  public ForbiddenException() {
  }
  /**
   * NOTE: message will be wrapped with error tag
   * @param msg
   */
  public ForbiddenException(String msg) {
    // The stored message is wrapped, e.g. "x" becomes "<error>x</error>".
    super(RestUtil.wrapWithError(msg));
  }
}
