/*
 * Converts a float number of working days to minutes, using the hours-per-day value from the
 * work-time settings.
 */
package jetbrains.youtrack.timetracking.periodField;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class FloatDaysToPeriodConverter extends FloatToPeriodConverter {

  @Override
  public Integer getValueInMinutes(Float value) {
    Integer hoursADay = (Integer) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("workTimeSettings"), "hoursADay", Integer.class, null);
    // For example, 1.5 days at 8 hours a day give 720 minutes; the result is rounded to the
    // nearest minute.
    float minutes = value.floatValue() * hoursADay * 60;
    return Math.round(minutes);
  }

}
