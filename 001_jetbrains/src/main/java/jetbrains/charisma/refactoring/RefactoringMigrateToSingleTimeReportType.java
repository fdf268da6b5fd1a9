/*
 * Converts the old per-grouping report types into the single TimeReport type. First, stored
 * TimeReports that have a lastCalculated value are reset in batches. Then processReportType turns
 * each report of the two old types into a new TimeReport with the matching grouping, removes the
 * old report and deletes the old entity type. Finally the refactoring is recorded as applied.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.smartui.report.FixedTimeRangeImpl;
import jetbrains.charisma.smartui.report.ReportImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.persistence.GroupByTypesImpl;
import jetbrains.youtrack.timetracking.persistence.TimeReportImpl;

public class RefactoringMigrateToSingleTimeReportType extends Refactoring {
  public RefactoringMigrateToSingleTimeReportType() {
  }

  public void apply(Entity metadata) {
    doUnit("Processed %d time reports", new _FunctionTypes._return_P1_E0<Integer, Integer>() {
      public Integer invoke(Integer count) {
        // The anonymous visitor cannot assign a local int, so the count is kept in a mutable
        // wrapper.
        final Wrappers._int counter = new Wrappers._int(0);
        // Takes at most count TimeReports whose lastCalculated is not null and resets each one.
        Sequence.<Entity>fromIterable(QueryOperations.take(QueryOperations.query(null, "TimeReport", new UnaryNot(new PropertyEqual("lastCalculated", (Comparable) null))), count)).visitAll(new IVisitor<Entity>() {
          public void visit(Entity it) {
            ((ReportImpl) DnqUtils.getPersistentClassInstance(it, "Report")).reset(it);
            counter.value++;
          }
        });
        return counter.value;
      }
    });

    // Each old type is paired with the grouping entity that its new reports get as
    // "anotherGroupBy".
    processReportType("TimeReportGroupByWorkType", GroupByTypesImpl.WORK_TYPE.get());
    processReportType("TimeReportGroupedByAuthor", GroupByTypesImpl.WORK_AUTHOR.get());
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metadata, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), metadata);
  }

  /**
   * Runs batches that copy each report of the given type into a new TimeReport. Once the batches
   * finish, the whole entity type is deleted from the persistent store.
   */
  private void processReportType(final String type, final Entity groupingType) {
    doUnit("Processed %d reports of type " + type, new _FunctionTypes._return_P1_E0<Integer, Integer>() {
      public Integer invoke(Integer count) {
        // Always reads from the start of the type, because the reports handled earlier have been
        // removed.
        Iterable<Entity> reports = QueryOperations.take(QueryOperations.queryGetAll(type), count);
        Iterator<Entity> iterator = reports.iterator();
        int processed = 0;
        while (iterator.hasNext()) {
          Entity report = iterator.next();
          processed++;
          Entity tr = TimeReportImpl.constructor();
          // Links the new report to the old report's owner through the User's "reports"
          // association.
          UndirectedAssociationSemantics.setManyToOne(DnqUtils.<Entity>cast(AssociationSemantics.getToOne(report, "owner"), "User"), "reports", "owner", tr);
          Entity folder = DnqUtils.<Entity>cast(AssociationSemantics.getToOne(report, "folder"), "IssueFolder");
          // The name is copied with a null default, and the query is copied with an empty string
          // default.
          PrimitiveAssociationSemantics.set(tr, "name", (Comparable) PrimitiveAssociationSemantics.get(report, "name", String.class, null), String.class);
          PrimitiveAssociationSemantics.set(tr, "query", (Comparable) PrimitiveAssociationSemantics.get(report, "query", String.class, ""), String.class);
          Iterable<Entity> folders;
          // A report without a folder passes an empty IssueFolder set, and one with a folder
          // passes a one-element set.
          if (EntityOperations.equals(folder, null)) {
            folders = QueryOperations.empty("IssueFolder");
          } else {
            folders = QueryOperations.singleton(folder);
          }
          RefactoringRemoveFoldersFromReports.setProjectsAndUpdateQuery(tr, folders);
          // The old from and to values become a fixed time range, and either value may be null.
          DirectedAssociationSemantics.setToOne(tr, "range", FixedTimeRangeImpl.constructor((Long) PrimitiveAssociationSemantics.get(report, "from", null), (Long) PrimitiveAssociationSemantics.get(report, "to", null)));
          DirectedAssociationSemantics.setToOne(tr, "anotherGroupBy", groupingType);
          // Removing the old report is what lets the next batch move on to the remaining reports.
          EntityOperations.remove(report);
        }

        return processed;
      }
    });

    ((PersistentEntityStoreImpl) ((PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore"))).deleteEntityType(type);
  }

  /**
   * True only while no applied mark under getName() exists in the metadata.
   */
  public boolean shouldApply(Entity metadata) {
    return !(((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metadata, "ApplicationMetaData")).refactoringApplied(getName(), metadata));
  }
}
