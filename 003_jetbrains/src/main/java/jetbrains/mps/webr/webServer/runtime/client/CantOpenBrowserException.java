/*
 * Checked exception with no message, either bare or wrapping a causing throwable.
 */
package jetbrains.mps.webr.webServer.runtime.client;

public class CantOpenBrowserException extends Exception {

  public CantOpenBrowserException() {
    super();
  }

  public CantOpenBrowserException(Throwable throwable) {
    super(throwable);
  }
}
