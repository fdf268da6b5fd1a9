/*
 * Gives every IssueReport that lacks an x or a y sort order the COUNT_INDEX_ASC order on both
 * axes, then records itself as applied under NAME.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.smartui.matrixReport.IssueReportSortOrderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.Or;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringIssueReportSort extends Refactoring {

  private static final String NAME = "Add issue report sort param";

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public void apply(Entity applicationMetaData) {
    // A report is selected if either link is empty, not only when both are.
    Iterable<Entity> reports = QueryOperations.query(null, "IssueReport", new Or(
            new LinkEqual("xSortOrder", null),
            new LinkEqual("ySortOrder", null)
    ));
    Sequence.fromIterable(reports).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        // Both axes are overwritten, so a report that already had a y order but no x order ends
        // with COUNT_INDEX_ASC on both.
        DirectedAssociationSemantics.setToOne(it, "xSortOrder", IssueReportSortOrderImpl.COUNT_INDEX_ASC.get());
        DirectedAssociationSemantics.setToOne(it, "ySortOrder", IssueReportSortOrderImpl.COUNT_INDEX_ASC.get());
      }
    });
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).saveAsAppliedRefactoring(NAME, applicationMetaData);
  }

}
