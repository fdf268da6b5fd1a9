/*
 * Sets HTTP caching headers on a servlet response, where setHeaders chooses between cacheable for
 * one year and never cacheable. Both branches write Expires as an HTTP date in English and GMT,
 * one year after or one year before the current time.
 */
package jetbrains.mps.webr.runtime.cache;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.HttpServletResponse;

public class CacheControlUtil {
  /**
   * 365 days with no leap day, so 31,536,000 seconds; the millisecond value is 31,536,000,000 and
   * stays exact because the product is computed in long.
   */
  private static long SECONDS_IN_ONE_YEAR = 60 * 60 * 24 * 365;
  private static long MILLIS_IN_ONE_YEAR = SECONDS_IN_ONE_YEAR * 1000;
  private static String FORMAT_PATTERN = "EEE, dd MMM yyyy HH:mm:ss z";

  private CacheControlUtil() {
  }

  private static void setCacheableHeaders(HttpServletResponse response) {
    // A new SimpleDateFormat on each call, because that class keeps mutable state and cannot be
    // shared between threads.
    DateFormat dateFormatter = new SimpleDateFormat(FORMAT_PATTERN, Locale.US);
    dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
    response.setHeader("Expires", dateFormatter.format(new Date(System.currentTimeMillis() + MILLIS_IN_ONE_YEAR)));
    response.setHeader("Cache-Control", "max-age=" + SECONDS_IN_ONE_YEAR);
  }

  public static void setNonCacheableHeaders(HttpServletResponse response) {
    DateFormat dateFormatter = new SimpleDateFormat(FORMAT_PATTERN, Locale.US);
    dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
    response.setHeader("Expires", dateFormatter.format(new Date(System.currentTimeMillis() - MILLIS_IN_ONE_YEAR)));
    response.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
    // addHeader rather than setHeader, so the response carries two Cache-Control values; setHeader
    // here would drop the no-store line.
    response.addHeader("Cache-Control", "post-check=0, pre-check=0");
    response.setHeader("Pragma", "no-cache");
  }

  public static void setHeaders(HttpServletResponse response, boolean isCacheable) {
    if (isCacheable) {
      setCacheableHeaders(response);
    } else {
      setNonCacheableHeaders(response);
    }
  }
}
