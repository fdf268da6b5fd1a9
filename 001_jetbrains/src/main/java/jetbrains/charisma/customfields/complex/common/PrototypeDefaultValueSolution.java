/*
 * Base for problem solutions that act on a field together with a defaults entity. Both entities
 * define hashing and equality, so identical proposals compare equal.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.smartui.problem.ProblemSolution;
import jetbrains.exodus.entitystore.Entity;

public abstract class PrototypeDefaultValueSolution extends ProblemSolution {
  private final Entity field;
  private final Entity defaults;

  public PrototypeDefaultValueSolution(String description, Entity field, Entity defaults) {
    super(description);
    this.field = field;
    this.defaults = defaults;
  }

  public Entity getField() {
    return field;
  }

  public Entity getDefaults() {
    return defaults;
  }

  @Override
  public int hashCode() {
    // Both field and defaults must be non-null here, because both are dereferenced.
    return field.hashCode() + defaults.hashCode();
  }

  @Override
  protected boolean blindlyEquals(ProblemSolution solution) {
    if (!(solution instanceof PrototypeDefaultValueSolution)) {
      return false;
    }
    PrototypeDefaultValueSolution that = (PrototypeDefaultValueSolution) solution;
    // Requires the same field and the same defaults. The description passed to the constructor
    // plays no part.
    return EntityOperations.equals(that.field, field) && EntityOperations.equals(that.defaults, defaults);
  }
}
