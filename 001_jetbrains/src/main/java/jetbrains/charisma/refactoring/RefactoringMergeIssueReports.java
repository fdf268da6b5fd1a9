/*
 * Sets every existing IssueReport's presentation to the MATRIX id. It then turns each
 * IssueDistributionReport into a new IssueReport and deletes the old one. Each copy takes over the
 * old report's name, owner, query, projects, calculated state (lastCalculated, error, data and
 * calculator blobs), visibility, invalidation interval, tooBig flag, axes, sort orders and
 * groupings. The presentation loop runs before any copy exists, so copies get only what the
 * constructor sets.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.smartui.matrixReport.IssueReportImpl;
import jetbrains.charisma.smartui.matrixReport.IssueReportPresentation;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringMergeIssueReports extends Refactoring {

  public RefactoringMergeIssueReports() {
  }

  @Override
  public void apply(Entity entity) {
    // Read once and written as an Integer into every IssueReport.
    int m = IssueReportPresentation.MATRIX.id;
    for (Entity e : Sequence.fromIterable(QueryOperations.queryGetAll("IssueReport"))) {
      PrimitiveAssociationSemantics.set(e, "presentation", Integer.valueOf(m), Integer.class);
    }
    for (Entity e : Sequence.fromIterable(QueryOperations.queryGetAll("IssueDistributionReport"))) {

      final Entity copy = IssueReportImpl.constructor(true);
      PrimitiveAssociationSemantics.set(copy, "name", (Comparable) PrimitiveAssociationSemantics.get(e, "name", String.class, null), String.class);
      // Sets the copy's owner and adds the copy to that user's "reports" in one call.
      UndirectedAssociationSemantics.setManyToOne(DnqUtils.cast(AssociationSemantics.getToOne(e, "owner"), "User"), "reports", "owner", copy);
      PrimitiveAssociationSemantics.set(copy, "query", (Comparable) PrimitiveAssociationSemantics.get(e, "query", String.class, null), String.class);
      // Links the copy to the same project entities; the projects themselves are not copied.
      Sequence.fromIterable(AssociationSemantics.getToMany(e, "projects")).visitAll(new IVisitor<Entity>() {
        public void visit(Entity it) {
          DirectedAssociationSemantics.createToMany(copy, "projects", it);
        }
      });
      PrimitiveAssociationSemantics.set(copy, "lastCalculated", (Comparable) PrimitiveAssociationSemantics.get(e, "lastCalculated", Long.class, null));
      DirectedAssociationSemantics.setToOne(copy, "error", AssociationSemantics.getToOne(e, "error"));
      PrimitiveAssociationSemantics.setBlob(copy, "data", PrimitiveAssociationSemantics.getBlob(e, "data"));
      PrimitiveAssociationSemantics.set(copy, "hidden", (Comparable) PrimitiveAssociationSemantics.get(e, "hidden", Boolean.class, null), Boolean.class);
      DirectedAssociationSemantics.setToOne(copy, "visibleTo", DnqUtils.cast(AssociationSemantics.getToOne(e, "visibleTo"), "UserGroup"));
      PrimitiveAssociationSemantics.set(copy, "invalidationInterval", (Comparable) PrimitiveAssociationSemantics.get(e, "invalidationInterval", Long.class, null), Long.class);
      PrimitiveAssociationSemantics.set(copy, "tooBig", (Comparable) PrimitiveAssociationSemantics.get(e, "tooBig", Boolean.class, null), Boolean.class);
      // The old axis entities are attached to the copy through the aggregation links below rather
      // than duplicated; asXReport and asYReport name the back-links.
      Entity oldReportXAxis = DnqUtils.cast(AssociationSemantics.getToOne(e, "xReportAxis"), "MatrixReportAxis");
      Entity oldReportYAxis = DnqUtils.cast(AssociationSemantics.getToOne(e, "yReportAxis"), "MatrixReportAxis");
      AggregationAssociationSemantics.setOneToOne(copy, "xReportAxis", "asXReport", oldReportXAxis);
      AggregationAssociationSemantics.setOneToOne(copy, "yReportAxis", "asYReport", oldReportYAxis);

      // Sort orders and groupings are shared references, copied link by link.
      DirectedAssociationSemantics.setToOne(copy, "xSortOrder", AssociationSemantics.getToOne(e, "xSortOrder"));
      DirectedAssociationSemantics.setToOne(copy, "ySortOrder", AssociationSemantics.getToOne(e, "ySortOrder"));

      DirectedAssociationSemantics.setToOne(copy, "xGrouping", AssociationSemantics.getToOne(e, "xGrouping"));
      DirectedAssociationSemantics.setToOne(copy, "yGrouping", AssociationSemantics.getToOne(e, "yGrouping"));

      PrimitiveAssociationSemantics.setBlob(copy, "calculator", PrimitiveAssociationSemantics.getBlob(e, "calculator"));

      // Removed only after every field and link has been read from it and the axes have been
      // attached to the copy.
      EntityOperations.remove(e);
    }
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(entity, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), entity);
  }
}
