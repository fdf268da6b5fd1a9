/*
 * Holds a finished cumulative flow chart: sample lists keyed by a Long, two axis labels, and
 * column names with their colors; it offers only getters and keeps the given objects as passed,
 * without copying them.
 */
package jetbrains.charisma.smartui.cumulativeFlowReport;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.smartui.colorPicker.pallete.IndexedPallete;

public class CumulativeFlowResult implements Serializable {
  /**
   * Each Long key maps to one list of counts, the same time-and-values shape that
   * CumulativeFlowSeriesBean takes.
   */
  private final Map<Long, List<Integer>> samples;
  private final String xLabel;
  private final String yLabel;

  private List<String> columnNames;
  private List<IndexedPallete> columnColors;

  public CumulativeFlowResult(Map<Long, List<Integer>> samples, String xLabel, String yLabel, List<String> columnNames, List<IndexedPallete> columnColors) {
    this.samples = samples;
    this.xLabel = xLabel;
    this.yLabel = yLabel;
    this.columnNames = columnNames;
    this.columnColors = columnColors;
  }

  public Map<Long, List<Integer>> getSamples() {
    return samples;
  }

  public String getXLabel() {
    return xLabel;
  }

  public String getYLabel() {
    return yLabel;
  }

  public List<String> getColumnNames() {
    return columnNames;
  }

  public List<IndexedPallete> getColumnColors() {
    return columnColors;
  }
}
