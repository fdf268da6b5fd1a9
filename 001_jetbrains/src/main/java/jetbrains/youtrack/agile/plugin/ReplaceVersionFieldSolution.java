/*
 * Offers a problem solution that replaces an agile entity's versionPrototype link. The constructor
 * hands the current link target and the candidate variants to the parent, and apply later sets the
 * link to getReplaceWith. Two solutions match in blindlyEquals and hashCode when they hold the
 * same agile entity.
 */
package jetbrains.youtrack.agile.plugin;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;

import jetbrains.charisma.smartui.problem.ProblemSolution;
import jetbrains.exodus.entitystore.Entity;

public class ReplaceVersionFieldSolution extends ReplaceAgileFieldSolution {
  private final Entity agile;

  public ReplaceVersionFieldSolution(Entity agile, Iterable<Entity> variants) {
    super(AssociationSemantics.getToOne(agile, "versionPrototype"), variants);
    this.agile = agile;
  }

  @Override
  public void apply() {
    DirectedAssociationSemantics.setToOne(agile, "versionPrototype", getReplaceWith());
  }

  @Override
  public int hashCode() {
    return agile.hashCode();
  }

  @Override
  protected boolean blindlyEquals(ProblemSolution solution) {
    if (!(solution instanceof ReplaceVersionFieldSolution)) {
      return false;
    }

    return nullSafeEquals(((ReplaceVersionFieldSolution) solution).agile, agile);
  }

  private static boolean nullSafeEquals(Object a, Object b) {
    // If a is null, this is true only when b is also null.
    return a != null ? a.equals(b) : a == b;
  }
}
