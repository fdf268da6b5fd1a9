/*
 * Offers to attach an existing custom field prototype as the project's spent time field, and names
 * the prototype in the answer's label. Applying it links the project-level field into the
 * settings' timeSpent association, commits that change in the current session, and then recounts
 * spent time over all issues. Equality and hashing include the prototype.
 */
package jetbrains.youtrack.timetracking.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.smartui.problem.ProblemSolution;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.persistence.TimeTrackingSettingsImpl;

public class AttachExistingSpentTimeFieldSolution extends EnableTimeTrackingSolution {
  private final Entity prototype;

  public AttachExistingSpentTimeFieldSolution(Entity settings, Entity prototype) {
    super(settings, "Yes, attach \"" + PrimitiveAssociationSemantics.<String>get(prototype, "name", String.class, null) + "\" to my project.");
    this.prototype = prototype;
  }

  @Override
  public void apply() {
    final Entity settings = getTimeTrackingSettings();
    DirectedAssociationSemantics.setToOne(settings, "timeSpent", DnqUtils.<Entity>cast(((AbstractCustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype).getProjectCustomField(
      (Entity)AssociationSemantics.getToOne(settings, "project"), prototype), "PeriodProjectCustomField"));
    // Committing here means the recount below starts only after the new timeSpent link has been
    // written to the session.
    DnqUtils.getCurrentTransientSession().intermediateCommit();
    ((TimeTrackingSettingsImpl)DnqUtils.<TimeTrackingSettingsImpl>getPersistentClassInstance(settings, "TimeTrackingSettings")).recountSpentTimeForAllIssues(settings);
  }

  /**
   * Two answers match only if the superclass agrees, both are this class, and their prototypes are
   * the same entity by EntityOperations.equals.
   */
  protected boolean blindlyEquals(ProblemSolution solution) {
    return super.blindlyEquals(solution) && solution instanceof AttachExistingSpentTimeFieldSolution && EntityOperations.equals(prototype, ((AttachExistingSpentTimeFieldSolution)solution).prototype);
  }

  public int hashCode() {
    return prototype.hashCode() + super.hashCode();
  }
}
