/*
 * Converts a float count of hours to minutes, rounded: 1.25 gives 75.
 */
package jetbrains.youtrack.timetracking.periodField;

public class FloatHoursToPeriodConverter extends FloatToPeriodConverter {
  @Override
  public Integer getValueInMinutes(Float value) {
    float minutes = value * 60;
    return Math.round(minutes);
  }
}
