/*
 * Reacts to a sprint progress change by invalidating the report data of burndown configs for that
 * sprint whose "finish" property is unset or still in the future.
 */
package jetbrains.youtrack.agile.chart.burndown;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.smartui.report.ReportImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.Or;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.PropertyRange;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.sprint.persistent.SprintProgressHasChangedListener;

public class SprintHasChangedBurndownListener implements SprintProgressHasChangedListener {
  public SprintHasChangedBurndownListener() {
  }

  public void onChange(final Entity sprint) {
    // "finish" must be null or in the range from the next value above the current time up to
    // positive infinity. With now at 1000, a config finishing at 1000 is skipped and one finishing
    // at 1001 is invalidated.
    for (Entity config : Sequence.fromIterable(((Iterable<Entity>) QueryOperations.<Entity>query(null, "SprintBasedBurndownConfig", new And(new LinkEqual("sprint", sprint), new Or(new PropertyEqual("finish", (Comparable) null), new PropertyRange("finish", PrimitiveAssociationSemantics.nextGreater(System.currentTimeMillis(), Long.class), PrimitiveAssociationSemantics.positiveInfinity(Long.class)))))))) {
      ((ReportImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(config, "report"), "Report")).invalidateData(AssociationSemantics.getToOne(config, "report"));
    }
  }
}
