/*
 * Names the seven week days, Sunday first, with localized names.
 */
package jetbrains.youtrack.timetracking.plugin;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public enum WeekDays {
  SUNDAY,
  MONDAY,
  TUESDAY,
  WEDNESDAY,
  THURSDAY,
  FRIDAY,
  SATURDAY;

  public String getLocalizedName() {
    // Takes the ordinal-th space-separated word of the localized day names, so the constant order
    // must match that message.
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("jquery.jqpplot.dayNames", new Object[0]).split(" ")[this.ordinal()];
  }
}
