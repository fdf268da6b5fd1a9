/*
 * Parse error for a period value that does not match the expected format. It carries a localized
 * message naming the rejected text, plus a format hint.
 */
package jetbrains.youtrack.timetracking.plugin;

import jetbrains.mps.internationalization.runtime.LocalizationObject;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class FormatArgumentException extends PeriodParseException {

  public FormatArgumentException(String value) {
    super(new LocalizationObject("FormatArgumentException.Value_{0}_cannot_be_parsed", new Object[]{value}), FormatArgumentException.getFormatTip());
  }

  /**
   * Builds the hint by filling placeholders 0 to 3 with the localized week, day, hour and minute
   * suffixes. These are the same keys PeriodFormattersHolder builds its parser from.
   */
  public static String getFormatTip() {
    return ServiceLocator.<Localizer>getBean("localizer").localizedMsg("FormatArgumentException.Wrong_format_Ex_2{0}1{1}4{2}45{3}", new Object[]{ServiceLocator.<Localizer>getBean("localizer").localizedMsg("TimeTracking.w", new Object[]{}), ServiceLocator.<Localizer>getBean("localizer").localizedMsg("TimeTracking.d", new Object[]{}), ServiceLocator.<Localizer>getBean("localizer").localizedMsg("TimeTracking.h", new Object[]{}), ServiceLocator.<Localizer>getBean("localizer").localizedMsg("TimeTracking.m", new Object[]{})});
  }
}
