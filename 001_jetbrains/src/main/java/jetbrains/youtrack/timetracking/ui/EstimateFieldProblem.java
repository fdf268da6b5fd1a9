/*
 * Works out which estimate-field problem a project's time tracking settings have, fills the
 * inherited solutions list with matching fix options and returns a localized message for the user.
 * getMessageAndFindSolutions looks up the estimation prototype. If it is missing, it offers to
 * create one. If it has the period type, it offers to attach it or to use the project's existing
 * instance. Otherwise it looks for an integer field to convert, either the estimation field's own
 * project instance or the time field of the project's most suitable agile board, and lets
 * addConvertFieldSolutions offer day and hour conversions. When any solution was added, a
 * do-nothing option is appended last.
 */
package jetbrains.youtrack.timetracking.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.customfields.simple.integer.IntegerFieldType;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.AgileImpl;
import jetbrains.youtrack.timetracking.periodField.IntegerDaysToPeriodConverter;
import jetbrains.youtrack.timetracking.periodField.IntegerHoursToPeriodConverter;
import jetbrains.youtrack.timetracking.periodField.PeriodFieldType;

public class EstimateFieldProblem extends EnableTimeTrackingProblem {
  public EstimateFieldProblem(Entity settings) {
    super(settings);
  }

  /**
   * Adds two ConvertEstimateFieldSolution entries for the same field. Both share one localized
   * prefix naming the field's prototype and differ only in the unit suffix and converter. pcf must
   * be castable to SimpleProjectCustomField and have a "prototype" link.
   */
  private void addConvertFieldSolutions(Entity pcf) {
    final Entity settings = getTimeTrackingSettings();
    // The prefix is built once and completed by the "days" or "hours" suffix in each of the next
    // two lines.
    final String description = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EstimateFieldProblem.Yes_convert_{0}_field_and_set_existing_values_as", new Object[]{((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(pcf, "prototype"), "AbstractCustomFieldPrototype")).getNamePresentation(AssociationSemantics.getToOne(pcf, "prototype"))});
    // The days option is added before the hours option, so it is listed first.
    ListSequence.fromList(solutions).addElement(new ConvertEstimateFieldSolution(settings, description + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EstimateFieldProblem.days", new Object[0]), DnqUtils.cast(pcf, "SimpleProjectCustomField"), (IntegerDaysToPeriodConverter) ServiceLocator.getBean("intDaysToPeriodConverter")));
    ListSequence.fromList(solutions).addElement(new ConvertEstimateFieldSolution(settings, description + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EstimateFieldProblem.hours", new Object[0]), DnqUtils.cast(pcf, "SimpleProjectCustomField"), (IntegerHoursToPeriodConverter) ServiceLocator.getBean("intHoursToPeriodConverter")));
  }

  @Override
  protected String getMessageAndFindSolutions() {
    final Entity timeTrackingSettings = getTimeTrackingSettings();
    final Entity estimateField = getPrototypeByLocalizationID("youtrack.timetracking.estimation");
    // Stays null when no branch below sets it, for example when a non-period field has nothing
    // convertible or the field is not edit-accessible; in that case no solution is added here.
    String message = null;
    if (EntityOperations.equals(estimateField, null)) {
      ListSequence.fromList(solutions).addElement(new CreateNewEstimateFieldSolution(timeTrackingSettings, "youtrack.timetracking.estimation"));
      message = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EstimateFieldProblem.There_is_no_{create_field_name}_field_configured_for_your_project", new Object[]{((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.timetracking.estimation", new Object[0])}) + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EstimateFieldProblem.Would_you_like_us_to_auto-configure_the_estimation_field_If_you_agree_we_will_create_and_attach_{field_name}_period_field_to_your_project_and_use_it_for_the_time_tracking", new Object[]{((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.timetracking.estimation", new Object[0])});
    } else {
      // The first ProjectCustomField instance of the estimation prototype that belongs to the
      // settings' project, or null when the prototype is not attached to that project.
      final Entity pcf = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(estimateField, "instances"), "ProjectCustomField", new LinkEqual("project", AssociationSemantics.getToOne(timeTrackingSettings, "project"))));
      // Compares by reference against the period field type bean, so only that exact type instance
      // counts as a period field.
      if (((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(estimateField, "AbstractCustomFieldPrototype")).getType(estimateField) == ((PeriodFieldType) ServiceLocator.getBean("periodFieldType"))) {
        if (EntityOperations.equals(pcf, null)) {
          ListSequence.fromList(solutions).addElement(new AttachExistingEstimateFieldSolution(timeTrackingSettings, estimateField));
          message = getAttachFieldMessage(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(estimateField, "AbstractCustomFieldPrototype")).getNamePresentation(estimateField));
        } else {
          // pcf is known to be non-null here and is cast to the period-specific project field
          // type.
          ListSequence.fromList(solutions).addElement(new UseExistingEstimateFieldSolution(timeTrackingSettings, DnqUtils.cast(pcf, "PeriodProjectCustomField")));
          message = getUseExistingFieldMessage(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(estimateField, "AbstractCustomFieldPrototype")).getNamePresentation(estimateField));
        }
      } else {
        Entity fieldToConvert = null;
        // Converting the estimation field itself needs both an instance in this project and the
        // integer field type; any other type, or a missing instance, goes to the agile-board
        // fallback.
        if (!(EntityOperations.equals(pcf, null)) && (((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(estimateField, "AbstractCustomFieldPrototype")).getType(estimateField) == (IntegerFieldType) ServiceLocator.getBean("integerFieldType"))) {
          fieldToConvert = DnqUtils.cast(pcf, "SimpleProjectCustomField");
        } else {
          // Fall back to the integer time field of the project's most suitable agile board
          Entity agile = AgileImpl.getMostSuitableAgile(AssociationSemantics.getToOne(timeTrackingSettings, "project"));
          // The null checks on the board and its "timePrototype" come first so that getType is
          // never called on a null prototype.
          if (!(EntityOperations.equals(agile, null)) && !(EntityOperations.equals(AssociationSemantics.getToOne(agile, "timePrototype"), null))
              && (((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(agile, "timePrototype"), "AbstractCustomFieldPrototype")).getType(AssociationSemantics.getToOne(agile, "timePrototype")) == (IntegerFieldType) ServiceLocator.getBean("integerFieldType"))) {
            // May still be null when the board's time prototype has no instance in this project;
            // the check below then skips conversion.
            fieldToConvert = DnqUtils.cast(QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(AssociationSemantics.getToOne(agile, "timePrototype"), "instances"), "ProjectCustomField", new LinkEqual("project", AssociationSemantics.getToOne(timeTrackingSettings, "project")))), "SimpleProjectCustomField");
          }
        }
        // Conversion is offered only when the target field's prototype is edit-accessible;
        // otherwise no solution is added and the message stays null.
        if (!(EntityOperations.equals(fieldToConvert, null)) && ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(fieldToConvert, "prototype"), "CustomFieldPrototype")).isEditAccessible(AssociationSemantics.getToOne(fieldToConvert, "prototype"))) {
          addConvertFieldSolutions(fieldToConvert);
          message = getConvertFieldMessage(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(fieldToConvert, "prototype"), "AbstractCustomFieldPrototype")).getNamePresentation(AssociationSemantics.getToOne(fieldToConvert, "prototype")));
        }
      }
    }
    // Appending only to a non-empty list keeps DoNothingSolution as the last option and never the
    // only one.
    if (ListSequence.fromList(solutions).isNotEmpty()) {
      ListSequence.fromList(solutions).addElement(new DoNothingSolution(timeTrackingSettings));
    }
    // May be null, as noted above.
    return message;
  }
}
