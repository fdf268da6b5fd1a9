/*
 * Offers, as a fix for a problem, to turn off swimlanes on one agile by removing the swimlane
 * settings entity it links to. The label is a fixed localized message. Two solutions are equal
 * when they refer to equal agiles.
 */
package jetbrains.youtrack.agile.plugin;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.smartui.problem.ProblemSolution;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class DisableSwimlanesSolution extends ProblemSolution {
  private final Entity agile;

  public DisableSwimlanesSolution(final Entity agile) {
    super(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("DisableSwimlanesSolution.Disable_swimlanes"));
    this.agile = agile;
  }

  @Override
  public void apply() {
    // The settings entity is looked up when the solution is applied, not when it is built, so
    // whichever settings are linked at that moment are the ones removed.
    EntityOperations.remove(AssociationSemantics.getToOne(agile, "swimlaneSettings"));
  }

  @Override
  public int hashCode() {
    return ((DisableSwimlanesSolution) this).agile.hashCode();
  }

  @Override
  protected boolean blindlyEquals(final ProblemSolution solution) {
    if (solution instanceof DisableSwimlanesSolution) {
      return nullSafeEquals(this.agile, ((DisableSwimlanesSolution) solution).agile);
    }
    return false;
  }

  @SuppressWarnings("ConstantConditions")
  private static boolean nullSafeEquals(Object $this, Object obj) {
    return ($this != null ? $this.equals(obj) : obj == null);
  }

}
