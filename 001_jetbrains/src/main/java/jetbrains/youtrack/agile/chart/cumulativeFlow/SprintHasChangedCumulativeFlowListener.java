/*
 * Invalidates cached cumulative flow data when a sprint's progress changes.
 */
package jetbrains.youtrack.agile.chart.cumulativeFlow;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.smartui.report.ReportImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.Or;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.PropertyRange;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.sprint.persistent.SprintProgressHasChangedListener;

public class SprintHasChangedCumulativeFlowListener implements SprintProgressHasChangedListener {
  @Override
  public void onChange(final Entity sprint) {
    // Selects this sprint's configs whose finish is unset or strictly after the current time, and
    // clears the data of the report linked to each one.
    for (final Entity config : QueryOperations.query(null, "SprintBasedCumulativeFlowConfig", new And(new LinkEqual("sprint", sprint), new Or(new PropertyEqual("finish", (Comparable) null), new PropertyRange("finish", PrimitiveAssociationSemantics.nextGreater(System.currentTimeMillis(), Long.class), PrimitiveAssociationSemantics.positiveInfinity(Long.class)))))) {
      ((ReportImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(config, "report"), "Report")).invalidateData(AssociationSemantics.getToOne(config, "report"));
    }
  }
}
