/*
 * Checked exception for a browser that could not be launched, optionally wrapping its cause.
 */
package jetbrains.mps.webr.webServer.runtime.remote;

public class CantOpenBrowserException extends Exception {
  public CantOpenBrowserException() {
  }

  public CantOpenBrowserException(Throwable t) {
    super(t);
  }
}
