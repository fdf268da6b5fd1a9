package jetbrains.mps.webr.rpc.rest.runtime;

public class UnauthorizedException extends RuntimeException {
  public UnauthorizedException() {
  }
  /**
   * NOTE: message will be wrapped with error tag
   * @param msg
   */
  public UnauthorizedException(String msg) {
    // The stored message is wrapped, e.g. "x" becomes "<error>x</error>".
    super(RestUtil.wrapWithError(msg));
  }
}
