/*
 * Launches a browser for a URL and turns every failure into CantOpenBrowserException.
 */
package jetbrains.mps.webr.webServer.runtime.remote;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.net.URI;

/**
 * Opens a URL in a browser: the system default one, or the given browser command.
 */
public class BrowserUtil {

  private BrowserUtil() {
  }

  public static void launchBrowser(String url) throws CantOpenBrowserException {
    launchBrowser(url, null);
  }

  /**
   * A null or empty browser means the desktop's default browser, which a headless JVM does not
   * have.
   */
  public static void launchBrowser(String url, String browser) throws CantOpenBrowserException {
    try {
      if (browser != null && browser.length() > 0) {
        // The command runs as its own process with the URL as its only argument. No shell is
        // involved, and the call does not wait for the process.
        new ProcessBuilder(browser, url).start();
      } else if (!GraphicsEnvironment.isHeadless() && Desktop.isDesktopSupported()) {
        Desktop.getDesktop().browse(new URI(url));
      } else {
        throw new CantOpenBrowserException();
      }
    } catch (CantOpenBrowserException e) {
      // Rethrown as is, so the catch below does not wrap it a second time.
      throw e;
    } catch (Exception e) {
      throw new CantOpenBrowserException(e);
    }
  }
}
