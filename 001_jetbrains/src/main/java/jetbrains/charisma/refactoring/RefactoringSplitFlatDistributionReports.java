/*
 * Sets the presentation of every FlatDistributionReport entity to the id of
 * FlatDistributionReportPresentation.PIE, then records the refactoring as applied under getName().
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.smartui.report.flatDistribution.FlatDistributionReportPresentation;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringSplitFlatDistributionReports extends Refactoring {
  public RefactoringSplitFlatDistributionReports() {
  }

  public void apply(Entity applicationMetaData) {
    // The id is read once and written into every report, overwriting whatever presentation each
    // report had.
    int pie = FlatDistributionReportPresentation.PIE.id;
    // All reports are updated in a single pass from the current transient session, with no flush
    // between them.
    for (Entity report : Sequence.fromIterable(((Iterable<Entity>) DnqUtils.getCurrentTransientSession().getAll("FlatDistributionReport")))) {
      PrimitiveAssociationSemantics.set(DnqUtils.<Entity>cast(report, "FlatDistributionReport"), "presentation", pie, Integer.class);
    }

    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), applicationMetaData);
  }
}
