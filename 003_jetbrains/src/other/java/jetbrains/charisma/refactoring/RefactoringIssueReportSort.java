/*
 * Gives issue reports a COUNT_INDEX_ASC sort order on both axes, once, guarded by the NAME marker.
 * Only reports that lack an x or a y sort order are selected.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.smartui.persistent.IssueReportSortOrderImpl;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringIssueReportSort extends Refactoring {

  /**
   * Marker key for completion; changing the string makes the migration pending again.
   */
  private static String NAME = "Add issue report sort param";

  @Override
  public boolean shouldApply(Entity metaDataRoot) {
    return !((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaDataRoot, "ApplicationMetaData")).refactoringApplied(NAME, metaDataRoot);
  }

  @Override
  public void apply(Entity metaDataRoot) {
    // A report is selected when either link is null, yet both links are set. A report with x
    // already set and y null therefore ends with both axes at COUNT_INDEX_ASC.
    Sequence.fromIterable(new TreeKeepingEntityIterable(null, "IssueReport", new QueryTree.Or(
        new QueryTree.LinkEqual("xSortOrder", null),
        new QueryTree.LinkEqual("ySortOrder", null)
        ))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity issueReport) {
        DirectedAssociationSemantics.setToOne(issueReport, "xSortOrder", IssueReportSortOrderImpl.COUNT_INDEX_ASC);
        DirectedAssociationSemantics.setToOne(issueReport, "ySortOrder", IssueReportSortOrderImpl.COUNT_INDEX_ASC);
      }
    });
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaDataRoot, "ApplicationMetaData")).saveAsAppliedRefactoring(NAME, metaDataRoot);
  }
}
