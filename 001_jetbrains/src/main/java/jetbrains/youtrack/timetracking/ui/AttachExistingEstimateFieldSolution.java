/*
 * Offers, as one answer when enabling time tracking, to attach an existing custom field prototype
 * as the project's estimate field, and names that prototype in the answer's label. Applying it
 * resolves the project-level field for the prototype and the settings' project, then stores that
 * field in the settings' estimate link. Hashing and equality add the prototype to what the
 * superclass already compares.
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

public class AttachExistingEstimateFieldSolution extends EnableTimeTrackingSolution {
  private final Entity prototype;

  public AttachExistingEstimateFieldSolution(Entity settings, Entity prototype) {
    super(settings, "Yes, attach \"" + PrimitiveAssociationSemantics.<String>get(prototype, "name", String.class, null) + "\" to my project.");
    this.prototype = prototype;
  }

  @Override
  public void apply() {
    final Entity settings = getTimeTrackingSettings();
    // The prototype's field type maps the project and the prototype to their project custom field,
    // which is cast to PeriodProjectCustomField before it is linked.
    DirectedAssociationSemantics.setToOne(settings, "estimate", DnqUtils.<Entity>cast(((AbstractCustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype).getProjectCustomField(
      (Entity)AssociationSemantics.getToOne(settings, "project"), prototype), "PeriodProjectCustomField"));
  }

  public int hashCode() {
    return super.hashCode() + prototype.hashCode();
  }

  protected boolean blindlyEquals(ProblemSolution solution) {
    return super.blindlyEquals(solution) && solution instanceof AttachExistingEstimateFieldSolution && EntityOperations.equals(((AttachExistingEstimateFieldSolution)solution).prototype, prototype);
  }
}
