/*
 * Base for problems reporting that time tracking cannot be enabled as configured, each carrying a
 * message and a list of offered solutions. The constructor stores the settings entity, creates the
 * empty solutions list, then calls the abstract getMessageAndFindSolutions once, and its result
 * becomes the fixed message. The helpers look up field prototypes and phrase the standard
 * questions a subclass can return.
 */
package jetbrains.youtrack.timetracking.ui;

import java.util.ArrayList;
import java.util.List;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.smartui.problem.Problem;
import jetbrains.charisma.smartui.problem.ProblemSolution;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public abstract class EnableTimeTrackingProblem implements Problem {

  private final Entity settings;
  protected final List<ProblemSolution> solutions;
  private final String message;

  public EnableTimeTrackingProblem(Entity settings) {
    this.settings = settings;
    // The list must exist before the next line, since implementations fill it while producing the
    // message.
    solutions = ListSequence.fromList(new ArrayList<ProblemSolution>());
    // Runs during construction, before any subclass field initializers or constructor body, so
    // implementations may rely only on state set here, such as the settings entity.
    message = getMessageAndFindSolutions();
  }

  protected Entity getTimeTrackingSettings() {
    return settings;
  }

  @Override
  public List<ProblemSolution> getSolutions() {
    return solutions;
  }

  @Override
  public String getMessage() {
    return message;
  }

  protected abstract String getMessageAndFindSolutions();

  /**
   * The field prototype named by the localized text of the id, else one named by the id itself
   * (as CreateNew*FieldSolution names them); null when there is none.
   */
  protected Entity getPrototypeByLocalizationID(String localizationId) {
    Entity prototype = CustomFieldPrototypeImpl.findPrototype(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(localizationId, new Object[0]));
    return (EntityOperations.equals(prototype, null) ? CustomFieldPrototypeImpl.findPrototype(localizationId) : prototype);
  }

  /**
   * Unlike getAttachFieldMessage, this wording says the field will be created as well as attached;
   * the opening sentence of both is identical.
   */
  protected String getCreateFieldMessage(final String fieldName) {
    return "There is no \"" + fieldName + "\" field configured for your project. Would you like us to auto-configure the spent time field? " +
            "If you agree, we will create and attach \"" + fieldName + "\" period field to your project and use it for the time tracking.";
  }

  protected String getConvertFieldMessage(final String fieldName) {
    return "We have found \"" + fieldName + "\" field attached to your project, but it's not of the 'period' type. " +
            "Would you like to convert this field to period and use it for the time tracking?";
  }

  protected String getUseExistingFieldMessage(final String fieldName) {
    return "We have found \"" + fieldName + "\" period field already attached to your project. Would you like to use it for the time tracking?";
  }

  protected String getAttachFieldMessage(final String fieldName) {
    return "There is no \"" + fieldName + "\" field configured for your project. Would you like us to auto-configure the spent time field? " +
            "If you agree, we will attach \"" + fieldName + "\" period field to your project and use it for the time tracking.";
  }
}
