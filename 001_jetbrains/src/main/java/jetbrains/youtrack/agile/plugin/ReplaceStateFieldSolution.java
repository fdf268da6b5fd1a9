/*
 * Replaces the state field prototype of an agile entity. It starts from the entity's current
 * statePrototype link and, on apply, points that link at the chosen replacement. Equality and
 * hashing depend on the agile entity alone.
 */
package jetbrains.youtrack.agile.plugin;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;

import java.util.Objects;

import jetbrains.charisma.smartui.problem.ProblemSolution;
import jetbrains.exodus.entitystore.Entity;

public class ReplaceStateFieldSolution extends ReplaceAgileFieldSolution {
  private final Entity agile;

  public ReplaceStateFieldSolution(Entity agile, Iterable<Entity> variants) {
    super(AssociationSemantics.getToOne(agile, "statePrototype"), variants);
    this.agile = agile;
  }

  public void apply() {
    // Writes whatever the combobox stored through setReplaceWith into the statePrototype link.
    DirectedAssociationSemantics.setToOne(agile, "statePrototype", getReplaceWith());
  }

  /**
   * hashCode and blindlyEquals both use only agile, so two solutions for the same entity compare
   * equal whatever their variants, and their hashes agree.
   */
  public int hashCode() {
    return ((Object) agile).hashCode();
  }

  protected boolean blindlyEquals(ProblemSolution obj) {
    if (obj instanceof ReplaceStateFieldSolution) {
      return Objects.equals(agile, ((ReplaceStateFieldSolution) obj).agile);
    }
    return false;
  }
}
