/*
 * Migrates matrix reports from the old xAxis/yAxis links to aggregated report axis entities. apply
 * runs the conversion through doUnit, whose callback receives a batch size, converts up to that
 * many reports that still have an xAxis link, and returns how many it handled for the "Processed
 * %d matrix reports" message. newReportAxis looks up the old axis name first in the
 * predefined-field table and then in the custom-field table to build the new axis. A report for
 * which either new axis ends up empty is deleted, and after doUnit returns the refactoring is
 * recorded as applied in the application metadata.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.matrixReport.MatrixReportAxisImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkNotNull;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringCustomFieldedMatixReports extends Refactoring {

  /**
   * Maps old axis names to built-in fields; this table is checked before CUSTOM_FIELDS, so a name
   * in both would resolve as a built-in field. "Tags" and "Favorite" both map to
   * PredefinedField.TAG.
   */
  private static final Map<String, BaseField> PREDEFINED_FIEDLS = MapSequence.fromMapAndKeysArray(new HashMap<String, BaseField>(), new String[]{"Reporter", "Issue id", "Updated", "Updated by", "Project", "Created", "Resolved", "Summary", "Tags", "Favorite", "Links"}).withValues(new BaseField[]{PredefinedField.BY, PredefinedField.ISSUE, PredefinedField.UPDATED, PredefinedField.UPDATED_BY, PredefinedField.PROJECT, PredefinedField.CREATED, PredefinedField.RESOLVED, PredefinedField.SUMMARY, PredefinedField.TAG, PredefinedField.TAG, PredefinedField.LINKS});
  /**
   * Maps old axis names to the names passed to CustomFieldPrototypeImpl.findPrototype to locate
   * the custom field prototype for the new axis.
   */
  private static final Map<String, String> CUSTOM_FIELDS = MapSequence.fromMapAndKeysArray(new HashMap<String, String>(), new String[]{"Type", "Priority", "State", "Subsystem", "Fixed in Versions", "Affected Versions", "Fixed in Build", "Assignee"}).withValues(new String[]{"type", "priority", "state", "subsystem", "Fix versions", "Affected versions", "Fixed in build", "Assignee"});

  @Override
  public void apply(final Entity entity) {
    doUnit("Processed %d matrix reports", new _FunctionTypes._return_P1_E0<Integer, Integer>() {
      @Override
      public Integer invoke(Integer amount) {
        // Only reports still holding an xAxis link are selected; each report in a batch either has
        // that link cleared or is removed, so it is not picked up again by a later call.
        Iterable<Entity> reports = QueryOperations.query("IssueReport", new LinkNotNull("xAxis"));
        // Copies the first amount reports into a list before any of them is changed, so the loop
        // and the final count work on one fixed set.
        reports = Sequence.fromIterable(QueryOperations.take(reports, amount)).toListSequence();
        for (Entity report : Sequence.fromIterable(reports)) {
          Entity xAxis = AssociationSemantics.getToOne(report, "xAxis");
          Entity yAxis = AssociationSemantics.getToOne(report, "yAxis");
          AggregationAssociationSemantics.setOneToOne(report, "xReportAxis", "asXReport", RefactoringCustomFieldedMatixReports.newReportAxis(xAxis));
          AggregationAssociationSemantics.setOneToOne(report, "yReportAxis", "asYReport", RefactoringCustomFieldedMatixReports.newReportAxis(yAxis));
          // newReportAxis returns null for a name found in neither table, which leaves the new
          // link empty; for example an x axis named "Due date" would make the whole report be
          // removed.
          if (EntityOperations.equals(AssociationSemantics.getToOne(report, "xReportAxis"), null) || EntityOperations.equals(AssociationSemantics.getToOne(report, "yReportAxis"), null)) {
            EntityOperations.remove(report);
            continue;
          }
          // Clearing the old links marks the report as converted and keeps it out of the next
          // LinkNotNull("xAxis") query.
          DirectedAssociationSemantics.setToOne(report, "xAxis", null);
          DirectedAssociationSemantics.setToOne(report, "yAxis", null);
        }
        // The count includes removed reports as well as converted ones.
        return QueryOperations.getSize(reports);
      }
    });
    ApplicationMetaDataImpl metadata = (ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(entity, "ApplicationMetaData");
    metadata.saveAsAppliedRefactoring(getName(), entity);
  }

  public static Entity newReportAxis(final Entity oldAxis) {
    // The old axis name is the key for both tables; for example "Priority" is not in
    // PREDEFINED_FIEDLS, so it falls through to CUSTOM_FIELDS and yields the prototype found under
    // "priority".
    String name = (String) PrimitiveAssociationSemantics.get(oldAxis, "name", String.class, null);
    // searching in built-in fields
    BaseField field = MapSequence.fromMap(PREDEFINED_FIEDLS).get(name);
    if (field != null) {
      return MatrixReportAxisImpl.constructor(field.getPresentation());
    }
    // searching in custom fields
    String customFieldName = MapSequence.fromMap(CUSTOM_FIELDS).get(name);
    if (customFieldName != null && customFieldName.length() > 0) {
      Entity prototype = CustomFieldPrototypeImpl.findPrototype(customFieldName);
      return MatrixReportAxisImpl.constructor(prototype);
    }
    // Reached when the name is in neither table; the caller then deletes the report.
    return null;
  }
}
