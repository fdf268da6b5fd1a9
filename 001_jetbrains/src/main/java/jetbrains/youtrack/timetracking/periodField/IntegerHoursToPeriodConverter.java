/*
 * Converts whole hours to minutes: 3 hours give 180.
 */
package jetbrains.youtrack.timetracking.periodField;

public class IntegerHoursToPeriodConverter extends IntegerToPeriodConverter {
  @Override
  public Integer getValueInMinutes(int value) {
    return value * 60;
  }
}
