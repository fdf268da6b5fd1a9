/*
 * Serializable holder for the x-axis columns computed for a flat distribution report, exposed as
 * an iterable over the stored array.
 */
package jetbrains.charisma.smartui.report.flatDistribution;

import java.io.Serializable;

import jetbrains.charisma.smartui.matrixReport.Column;
import jetbrains.mps.internal.collections.runtime.Sequence;

public class FlatDistributionData implements Serializable {

  private Column[] xCols;

  /**
   * Leaves xCols null. getData returns data built this way when no axis parameters load.
   */
  public FlatDistributionData() {
  }

  public FlatDistributionData(Column[] xCols) {
    this.xCols = xCols;
  }

  public Iterable<Column> getXColumns() {
    return Sequence.fromArray(xCols);
  }

}
