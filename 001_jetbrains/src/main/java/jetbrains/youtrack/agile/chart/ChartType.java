/*
 * Chart kinds; is compares by identity, as enum equality does.
 */
package jetbrains.youtrack.agile.chart;

public enum ChartType {
  burndown, cumulativeFlow;

  public boolean is(ChartType type) {
    return this == type;
  }
}
