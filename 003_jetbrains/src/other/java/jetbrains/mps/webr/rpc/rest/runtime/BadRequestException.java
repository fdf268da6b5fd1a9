package jetbrains.mps.webr.rpc.rest.runtime;

public class BadRequestException extends RuntimeException {
  public BadRequestException() {
  }
  /**
   * NOTE: message will be wrapped with error tag
   * @param msg
   */
  public BadRequestException(String msg) {
    // The stored message is wrapped, e.g. "x" becomes "<error>x</error>".
    super(RestUtil.wrapWithError(msg));
  }
}
