/*
 * Base for the problems raised when a custom field prototype is deleted. It offers no solutions,
 * and two problems count as equal when they name the same prototype entity.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.smartui.problem.Problem;
import jetbrains.charisma.smartui.problem.ProblemSolution;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;

public abstract class DeletePrototypeProblem implements Problem {
  protected final Entity prototype;

  public DeletePrototypeProblem(Entity prototype) {
    this.prototype = prototype;
  }

  public List<ProblemSolution> getSolutions() {
    return ListSequence.fromList(new ArrayList<ProblemSolution>());
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof DeletePrototypeProblem)) {
      return false;
    }
    DeletePrototypeProblem that = (DeletePrototypeProblem) o;
    // Both directions must agree. A subclass that adds checks in blindlyEquals is then never equal
    // to an instance that compares only prototypes.
    return that.blindlyEquals(this) && this.blindlyEquals(that);
  }

  protected boolean blindlyEquals(DeletePrototypeProblem that) {
    return EntityOperations.equals(this.prototype, that.prototype);
  }

  @Override
  public int hashCode() {
    // Hashes only the prototype, the one field the base equality compares. A null prototype makes
    // this throw NullPointerException.
    return prototype.hashCode();
  }

  public Entity getPrototype() {
    return prototype;
  }
}
