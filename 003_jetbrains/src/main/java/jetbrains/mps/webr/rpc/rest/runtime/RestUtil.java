/*
 * Static string helpers shared by the REST runtime.
 */
package jetbrains.mps.webr.rpc.rest.runtime;

public class RestUtil {

  /**
   * Appended to a media type, so "text/xml" becomes "text/xml;charset=UTF-8".
   */
  public static final String CHARSET_UTF8 = ";charset=UTF-8";
  private static final String START_ERROR = "<error>";
  private static final String END_ERROR = "</error>";
  public static final String MULTIPART_ANY = "multipart/*";

  /**
   * Wraps message with error tags
   * @param msg message to wrap
   */
  public static String wrapWithError(String msg) {
    // The message is not escaped: "not found" gives "<error>not found</error>", and null gives
    // "<error>null</error>".
    return START_ERROR + msg + END_ERROR;
  }

  /**
   * <code>null</code>-safe
   */
  public static String toString(Object o) {
    if (o == null)
      return null;
    return o.toString();
  }
}
