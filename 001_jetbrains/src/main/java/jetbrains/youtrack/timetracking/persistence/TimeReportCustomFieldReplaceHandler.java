/*
 * Handles the replacement of one custom field prototype by another. Each TimeReport whose groupBy
 * link points to the old prototype is repointed to the new one.
 */
package jetbrains.youtrack.timetracking.persistence;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;

import jetbrains.charisma.customfields.complex.common.CustomFieldPrototypeReplaceListener;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class TimeReportCustomFieldReplaceHandler implements CustomFieldPrototypeReplaceListener {
  public TimeReportCustomFieldReplaceHandler() {
  }

  public void replace(Entity from, Entity to) {
    // Matches reports whose groupBy link equals from; reports grouped by anything else are left
    // unchanged.
    for (Entity report : Sequence.fromIterable(QueryOperations.query(null, "TimeReport", new LinkEqual("groupBy", from)))) {
      DirectedAssociationSemantics.setToOne(report, "groupBy", to);
    }
  }
}
