/*
 * Holder of names that the server code and the generated pages must agree on; it cannot be
 * instantiated.
 */
package jetbrains.mps.webr.runtime.constants;

/**
 * Names shared by the server and the pages.
 */
public class WebrConstants {
  private WebrConstants() {
  }

  /**
   * Name of the cookie that carries the HTTP session id.
   */
  public static String JSESSIONID() {
    return "JSESSIONID";
  }
}
