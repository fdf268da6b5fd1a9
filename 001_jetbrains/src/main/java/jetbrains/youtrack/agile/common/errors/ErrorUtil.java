/*
 * Static helpers for error pages: they read the servlet error exception from the current request,
 * give a timestamp, check a system property that turns on a full-screen error display, and put
 * together environment details from the tracker's bug reporter.
 */
package jetbrains.youtrack.agile.common.errors;

import jetbrains.charisma.errors.TrackerBugReporter;

import webr.framework.controller.BaseApplication;

public class ErrorUtil {
  /**
   * @return throwable value from request attribute.
   */
  public static Throwable throwable() {
    // The servlet container stores the failure under this standard attribute. When it is absent,
    // getAttribute returns null.
    return (Throwable) BaseApplication.getRequest().getAttribute("javax.servlet.error.exception");
  }

  public static Long thrownAt() {
    // Gives the time of this call in epoch milliseconds.
    return System.currentTimeMillis();
  }

  public static boolean showAsBsod() {
    // Without the property the default "disabled" applies, so the result is false. "Enabled" in
    // any letter case turns it on.
    return "enabled".equalsIgnoreCase(System.getProperty("youtrack.fatal.error.notification", "disabled"));
  }

  public static String getEnvironmentDetails() {
    // Two newlines separate the header from the text before it, followed by system info for the
    // current time.
    return "\n\n===Environment details===" + TrackerBugReporter.get().getSystemInfo(thrownAt());
  }
}
