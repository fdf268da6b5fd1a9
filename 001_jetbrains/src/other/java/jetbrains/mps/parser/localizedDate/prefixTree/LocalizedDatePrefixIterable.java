/*
 * Sets up a date prefix iterable whose unit labels are localized. initialize passes seven label
 * suppliers, and each one fetches the localizer bean through ServiceLocator when invoked and
 * returns its message for one DateFormatPresentations key.
 */
package jetbrains.mps.parser.localizedDate.prefixTree;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.parser.runtime.prefixTree.DatePrefixIterable;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class LocalizedDatePrefixIterable<T> extends DatePrefixIterable<T> {
  /**
   * Arguments are positional, in the order year, month, day, date-time separator, hour, minute and
   * second. The bean is looked up on every invocation rather than once, so each label is whatever
   * the localizer returns at that moment.
   */
  public void initialize() {
    this.initialize(new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("DateFormatPresentations.year");
      }
    }, new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("DateFormatPresentations.month");
      }
    }, new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("DateFormatPresentations.day");
      }
    }, new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("DateFormatPresentations.date_time_separator");
      }
    }, new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("DateFormatPresentations.hour");
      }
    }, new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("DateFormatPresentations.minute");
      }
    }, new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("DateFormatPresentations.second");
      }
    });
  }
}
