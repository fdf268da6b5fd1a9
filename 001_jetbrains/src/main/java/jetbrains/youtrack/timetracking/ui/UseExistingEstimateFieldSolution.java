/*
 * Offers a problem solution that enables time tracking by linking the settings' "estimate"
 * association to a given existing custom field. Equality and hash extend the base class identity
 * with that field, so two offers for different fields are distinct.
 */
package jetbrains.youtrack.timetracking.ui;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.smartui.problem.ProblemSolution;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class UseExistingEstimateFieldSolution extends EnableTimeTrackingSolution {

  private final Entity pcf;

  public UseExistingEstimateFieldSolution(Entity settings, Entity pcf) {
    super(settings, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UseExistingEstimateFieldSolution.Use_existing_estimate_custom_field"));
    this.pcf = pcf;
  }

  public void apply() {
    DirectedAssociationSemantics.setToOne(getTimeTrackingSettings(), "estimate", pcf);
  }

  @Override
  public int hashCode() {
    // Sum of the base hash and the field hash; equal solutions share an equal field per
    // blindlyEquals, so their hashes agree.
    return super.hashCode() + pcf.hashCode();
  }

  @Override
  protected boolean blindlyEquals(ProblemSolution solution) {
    return super.blindlyEquals(solution) && solution instanceof UseExistingEstimateFieldSolution
        && EntityOperations.equals(((UseExistingEstimateFieldSolution) solution).pcf, pcf);
  }
}
