/*
 * Builds the date prefix iterable from localized texts by handing the inherited initialize seven
 * suppliers, in the order year, month, day, date-time separator, hour, minute, second. Each
 * supplier looks up the "localizer" bean and fetches its message only when invoked, not when
 * initialize runs.
 */
package jetbrains.mps.parser.localizedDate.prefixTree;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.parser.runtime.prefixTree.DatePrefixIterable;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class LocalizedDatePrefixIterable<T> extends DatePrefixIterable<T> {

  public void initialize() {
    // Every invoke repeats the bean lookup, so each call reflects whatever localizer the locator
    // returns at that moment.
    initialize(new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        // The cast fails with ClassCastException if the "localizer" bean is not a Localizer.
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
        // The fourth supplier gives the separator between date and time parts rather than a field
        // label.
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
        // The seventh and last supplier, for seconds.
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("DateFormatPresentations.second");
      }
    });
  }
}
