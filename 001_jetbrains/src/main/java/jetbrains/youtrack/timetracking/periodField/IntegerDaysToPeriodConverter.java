/*
 * Converts a whole number of working days to minutes using the hours-per-day setting, in integer
 * arithmetic: 2 days at 8 hours a day give 960 minutes.
 */
package jetbrains.youtrack.timetracking.periodField;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class IntegerDaysToPeriodConverter extends IntegerToPeriodConverter {
  public IntegerDaysToPeriodConverter() {
  }

  @Override
  public Integer getValueInMinutes(int value) {
    return value * 60 * ((Integer) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("workTimeSettings"), "hoursADay", Integer.class, null)).intValue();
  }

}
