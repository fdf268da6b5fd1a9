package jetbrains.mps.webr.rpc.rest.runtime;

public class FailedDependencyException extends RuntimeException {
  public FailedDependencyException() {
  }
  /**
   * NOTE: message will be wrapped with error tag
   * @param msg
   */
  public FailedDependencyException(String msg) {
    // The stored message is wrapped, e.g. "x" becomes "<error>x</error>".
    super(RestUtil.wrapWithError(msg));
  }
}
