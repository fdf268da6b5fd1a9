/*
 * Migrates stored reports and user profiles in batches, then records the migration on the
 * application metadata entity. apply runs four passes in a fixed order: issue reports get cached
 * fields cleared and a default name, time reports get a default name, every Report is moved to
 * CALCULATING before the TimeReportState entity type is deleted, and user profiles are visited.
 * Each pass gives doUnit a callback that takes a batch size, handles the next slice of entities
 * past a counter, advances the counter and returns how many it handled. The counter sits in a
 * Wrappers._int so the anonymous callback can change it between calls.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.InputStream;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.Constraints;
import jetbrains.charisma.smartui.report.ReportImpl;
import jetbrains.charisma.smartui.report.ReportStateImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringPrepareReports extends Refactoring {
  public RefactoringPrepareReports() {
  }

  /**
   * saveAsAppliedRefactoring runs only after all four passes return, so an exception in any pass
   * leaves this refactoring unrecorded.
   */
  public void apply(Entity appMetaData) {
    updateMatrixReportsFields();
    updateTimeReports();
    removeTimeReportStates();
    updateUserProfiles();
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(appMetaData, "ApplicationMetaData")).saveAsAppliedRefactoring(this.getName(), appMetaData);
  }

  private void removeTimeReportStates() {
    // iterator().next() throws NoSuchElementException if no ReportState has the CALCULATING
    // constant name, stopping the pass before any report changes.
    final Entity initialState = (Entity) QueryOperations.query("ReportState", new PropertyEqual("__ENUM_CONST_NAME__", "CALCULATING")).iterator().next();
    final Wrappers._int counter = new Wrappers._int(0);
    doUnit("Converted %d reports...", new _FunctionTypes._return_P1_E0<Integer, Integer>() {
      public Integer invoke(Integer pack) {
        int processed = 0;
        // The slice starts after the counter's value and holds at most pack entities; with the
        // counter at 200 and pack 100, this call handles entities 200 to 299 of the query.
        for (Entity report : Sequence.<Entity>fromIterable(QueryOperations.<Entity>take(QueryOperations.<Entity>skip(QueryOperations.<Entity>queryGetAll("Report"), counter.value), pack))) {
          DirectedAssociationSemantics.setToOne(report, "__state__", initialState);
          processed++;
        }
        // Adding only the number actually handled means a short final slice moves the offset just
        // past the last entity.
        counter.value += processed;
        return processed;
      }
    });
    ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityTypeRefactoring("TimeReportState");
  }

  private void updateMatrixReportsFields() {
    final Entity calculating = (Entity) QueryOperations.query("ReportState", new PropertyEqual("__ENUM_CONST_NAME__", "CALCULATING")).iterator().next();
    final Wrappers._int counter = new Wrappers._int(0);
    doUnit("Converted %d matrix reports...", new _FunctionTypes._return_P1_E0<Integer, Integer>() {
      public Integer invoke(Integer pack) {
        int processed = 0;
        for (Entity report : Sequence.<Entity>fromIterable(QueryOperations.<Entity>take(QueryOperations.<Entity>skip(QueryOperations.<Entity>queryGetAll("IssueReport"), counter.value), pack))) {
          // Clears the collapsed, updated and calculator values on each issue report.
          PrimitiveAssociationSemantics.set(report, "collapsed", null);
          PrimitiveAssociationSemantics.set(report, "updated", null);
          PrimitiveAssociationSemantics.setBlob(report, "calculator", (InputStream) null);
          nameReport(report);
          // Only an issue report that has no data blob and is in the READY state is moved to
          // CALCULATING; every other report keeps its state.
          if (PrimitiveAssociationSemantics.getBlob(report, "data") == null && ((ReportImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(report, "Report"), "Report")).isInState(ReportStateImpl.READY.get(), DnqUtils.cast(report, "Report"))) {
            DirectedAssociationSemantics.setToOne(report, "__state__", calculating);
          }
          processed++;
        }
        counter.value += processed;
        return processed;
      }
    });
  }

  private void updateTimeReports() {
    final Wrappers._int counter = new Wrappers._int(0);
    doUnit("Converted %d time reports...", new _FunctionTypes._return_P1_E0<Integer, Integer>() {
      public Integer invoke(Integer pack) {
        int processed = 0;
        for (Entity report : Sequence.<Entity>fromIterable(QueryOperations.<Entity>take(QueryOperations.<Entity>skip(QueryOperations.<Entity>queryGetAll("TimeReport"), counter.value), pack))) {
          nameReport(report);
          processed++;
        }
        counter.value += processed;
        return processed;
      }
    });
  }

  public void updateUserProfiles() {
    final Wrappers._int counter = new Wrappers._int(0);
    doUnit("Converted %d profiles...", new _FunctionTypes._return_P1_E0<Integer, Integer>() {
      public Integer invoke(Integer pack) {
        int processed = 0;
        for (Entity profile : Sequence.<Entity>fromIterable(QueryOperations.<Entity>take(QueryOperations.<Entity>skip(QueryOperations.<Entity>queryGetAll("UserProfile"), counter.value), pack))) {
          if (PrimitiveAssociationSemantics.get(profile, "welcomeActiveTab", Integer.class, null) == 1) {
            PrimitiveAssociationSemantics.set(profile, "welcomeActiveTab", 1, Integer.class);
          }
          processed++;
        }
        counter.value += processed;
        return processed;
      }
    });
  }

  /**
   * Fills in a name only when the current one is null or empty, built as folder name, query and
   * local id joined by spaces: folder "Sprint", query "#open" and local id 42 give "Sprint #open
   * 42". With no folder the first part is dropped, a folder without a name gives "<noname>", and
   * an empty query is skipped.
   */
  private void nameReport(final Entity report) {
    if (isEmpty_6n41e4_a0a0f(PrimitiveAssociationSemantics.get(report, "name", String.class, null))) {
      PrimitiveAssociationSemantics.set(report, "name", Constraints.unforbidPath((EntityOperations.equals(AssociationSemantics.getToOne(report, "folder"), null) ? "" : PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(report, "folder"), "name", String.class, "<noname>") + " ") + (isEmpty_6n41e4_a0a0a0c0a0a0f(PrimitiveAssociationSemantics.get(report, "query", String.class, null)) ? "" : PrimitiveAssociationSemantics.get(report, "query", String.class, null) + " ") + DnqUtils.toPersistentId(report).getLocalId()), String.class);
    }
  }

  /**
   * Treats null and a zero-length string alike as empty.
   */
  public static boolean isEmpty_6n41e4_a0a0a0c0a0a0f(String str) {
    return str == null || str.length() == 0;
  }

  /**
   * Same test as the helper above, used for the report's own name.
   */
  public static boolean isEmpty_6n41e4_a0a0f(String str) {
    return str == null || str.length() == 0;
  }
}
