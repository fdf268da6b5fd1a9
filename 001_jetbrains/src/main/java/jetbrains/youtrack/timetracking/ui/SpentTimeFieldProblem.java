/*
 * Checks how the spent time field is set up for the project in the time tracking settings, chooses
 * which solutions to offer, and returns a localized message describing the situation. The field
 * prototype is looked up by the localization ID "youtrack.timetracking.spent_time". If there is
 * none, creating one is offered. If it exists and is of the period type, the offer is either to
 * attach it, when the project has no instance of it, or to use the project's existing field.
 * Whenever any solution was added, a DoNothingSolution is appended last to the inherited solutions
 * list.
 */
package jetbrains.youtrack.timetracking.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.periodField.PeriodFieldType;

public class SpentTimeFieldProblem extends EnableTimeTrackingProblem {
  public SpentTimeFieldProblem(Entity settings) {
    super(settings);
  }

  /**
   * Returns null and adds no solution when the field exists but is not of the period type.
   */
  protected String getMessageAndFindSolutions() {
    Entity timeTrackingSettings = getTimeTrackingSettings();
    Entity spentTimeField = this.getPrototypeByLocalizationID("youtrack.timetracking.spent_time");
    String message = null;
    if (EntityOperations.equals(spentTimeField, null)) {
      ListSequence.fromList(this.solutions).addElement(new CreateNewSpentTimeFieldSolution(timeTrackingSettings, "youtrack.timetracking.spent_time"));
      // The message is two localized strings joined together, each filled with the localized spent
      // time field name.
      message = (ServiceLocator.<Localizer>getBean("localizer")).localizedMsg("SpentTimeFieldProblem.There_is_no_{create_field_name}_field_configured_for_your_project", (ServiceLocator.<Localizer>getBean("localizer")).localizedMsg("youtrack.timetracking.spent_time")) + (ServiceLocator.<Localizer>getBean("localizer")).localizedMsg("SpentTimeFieldProblem.Would_you_like_us_to_auto-configure_the_spent_time_field_If_you_agree_we_will_create_and_attach_{field_name}_period_field_to_your_project_and_use_it_for_the_time_tracking", (ServiceLocator.<Localizer>getBean("localizer")).localizedMsg("youtrack.timetracking.spent_time"));
    } else {
      // pcf is the first instance of the prototype whose project link equals the settings'
      // project, or null if the project does not use the field.
      final Entity pcf = QueryOperations.<Entity>getFirst(QueryOperations.query(AssociationSemantics.<Entity>getToMany(spentTimeField, "instances"), "ProjectCustomField", new LinkEqual("project", AssociationSemantics.<Entity>getToOne(timeTrackingSettings, "project"))));
      // The type check is a reference comparison with the periodFieldType bean.
      if (((AbstractCustomFieldPrototypeImpl) DnqUtils.<AbstractCustomFieldPrototypeImpl>getPersistentClassInstance(spentTimeField, "AbstractCustomFieldPrototype")).getType(spentTimeField) == (PeriodFieldType) ServiceLocator.<PeriodFieldType>getBean("periodFieldType")) {
        if (EntityOperations.equals(pcf, null)) {
          ListSequence.fromList(this.solutions).addElement(new AttachExistingSpentTimeFieldSolution(timeTrackingSettings, spentTimeField));
          message = this.getAttachFieldMessage(((AbstractCustomFieldPrototypeImpl) DnqUtils.<AbstractCustomFieldPrototypeImpl>getPersistentClassInstance(spentTimeField, "AbstractCustomFieldPrototype")).getNamePresentation(spentTimeField));
        } else {
          // The found project field is cast to PeriodProjectCustomField, which is possible because
          // the prototype was just confirmed to be of the period type.
          ListSequence.fromList(this.solutions).addElement(new UseExistingSpentTimeFieldSolution(timeTrackingSettings, DnqUtils.cast(pcf, "PeriodProjectCustomField")));
          message = this.getUseExistingFieldMessage(((AbstractCustomFieldPrototypeImpl) DnqUtils.<AbstractCustomFieldPrototypeImpl>getPersistentClassInstance(spentTimeField, "AbstractCustomFieldPrototype")).getNamePresentation(spentTimeField));
        }
      }
    }
    // The do-nothing option is added only when there is another choice, so the list never consists
    // of that option alone.
    if (ListSequence.fromList(this.solutions).isNotEmpty()) {
      ListSequence.fromList(this.solutions).addElement(new DoNothingSolution(timeTrackingSettings));
    }
    return message;
  }
}
