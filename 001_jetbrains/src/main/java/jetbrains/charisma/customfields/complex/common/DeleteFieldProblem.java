/*
 * Base problem for deleting a field, keyed by that field. equals is final and calls blindlyEquals
 * in both directions, so a subclass adds its own matching rules by overriding blindlyEquals, and
 * mixed subclass pairs still compare symmetrically.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.smartui.problem.Problem;
import jetbrains.exodus.entitystore.Entity;

public abstract class DeleteFieldProblem implements Problem {
  private final Entity field;

  public DeleteFieldProblem(Entity field) {
    this.field = field;
  }

  protected Entity getField() {
    return field;
  }

  @Override
  public final boolean equals(Object o) {
    if (!(o instanceof DeleteFieldProblem)) {
      return false;
    }
    DeleteFieldProblem that = (DeleteFieldProblem) o;
    return blindlyEquals(that) && that.blindlyEquals(this);
  }

  @Override
  public int hashCode() {
    // Subclasses that add state to blindlyEquals extend this hash, as DefaultPrototypeValueProblem
    // does with its defaults.
    return field.hashCode();
  }

  /**
   * Compares only the field entities; subclasses call this and add their own checks.
   */
  protected boolean blindlyEquals(DeleteFieldProblem that) {
    return EntityOperations.equals(field, that.field);
  }
}
