/*
 * Logs to the "performance" category. Integer division drops the sub-millisecond part, so
 * 2,700,000 ns prints as "2 ms" and anything under 1 ms as "0 ms".
 */
package jetbrains.charisma.main;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Its own log of slow operations: each message with the time it took.
 */
public class PerformanceLog {
  private static final Log log = LogFactory.getLog("performance");

  private PerformanceLog() {
  }

  public static void info(String message, long nanos) {
    if (log.isInfoEnabled()) {
      log.info(message + " [" + (nanos / 1000000) + " ms]");
    }
  }
}
