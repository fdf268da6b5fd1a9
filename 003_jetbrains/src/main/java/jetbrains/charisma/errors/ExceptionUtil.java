/*
 * Static helpers that turn a throwable into text. The private constructor keeps the class from
 * being instantiated.
 */
package jetbrains.charisma.errors;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Texts of a throwable for error pages and bug reports. Both accept null (TrackerBugReporter asks
 * before it checks for null).
 */
public class ExceptionUtil {
  private ExceptionUtil() {
  }

  /**
   * The message, or the class name when the throwable has none.
   */
  public static String getMessage(Throwable t) {
    if (t == null) {
      return null;
    }
    String message = t.getMessage();
    return (message == null ? t.getClass().getName() : message);
  }

  /**
   * Prints the whole trace, causes included, into an in-memory writer and returns it. Null gives
   * an empty string, whereas getMessage returns null.
   */
  public static String stackTraceToString(Throwable t) {
    if (t == null) {
      return "";
    }
    StringWriter out = new StringWriter();
    PrintWriter writer = new PrintWriter(out);
    t.printStackTrace(writer);
    writer.flush();
    return out.toString();
  }
}
