/*
 * Rejects cron expressions that do not start with a one- or two-digit seconds field, or whose
 * minutes field is "*", a range, or a step with a single-digit increment.
 */
package jetbrains.youtrack.mailbox.fetch;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.commons.lang.StringUtils;

public class CronUtils {

  private static Pattern acceptableSeconds =
      Pattern.compile("\\d{1,2}\\s.*");

  private static Pattern inacceptableMinutes =
      Pattern.compile(
          "\\d{1,2}\\s+(\\*|\\d+-\\d+|(\\d+|\\d+-\\d+)/\\d)\\s.*"
      );

  public static boolean isInacceptableCronExpression(final String cronExpression) {
    Matcher secondsAreAcceptable = acceptableSeconds.matcher(cronExpression == null ? null : cronExpression.trim());
    Matcher minutesAreInacceptable = inacceptableMinutes.matcher(StringUtils.stripStart(cronExpression, " \n\r\t"));
    // Examples: "0 15 * * * ?" is accepted, while "0 * * * * ?" and "0 0/5 * * * ?" are rejected.
    // "0 0/15 * * * ?" passes, because the step pattern allows only one digit after the slash.
    return !secondsAreAcceptable.matches() || minutesAreInacceptable.matches();
  }

}
