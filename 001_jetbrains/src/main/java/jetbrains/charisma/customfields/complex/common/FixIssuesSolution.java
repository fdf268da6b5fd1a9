/*
 * Base for problem solutions tied to one field and one project field, with equality defined by
 * that pair of entities.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.smartui.problem.ProblemSolution;
import jetbrains.exodus.entitystore.Entity;

public abstract class FixIssuesSolution extends ProblemSolution {

  private final Entity field;
  private final Entity projectField;

  public FixIssuesSolution(String description, Entity field, Entity projectField) {
    super(description);
    this.field = field;
    this.projectField = projectField;
  }

  protected Entity getField() {
    return field;
  }

  protected Entity getProjectField() {
    return projectField;
  }

  /**
   * Adds the two entities' hash codes, so both must be non-null; swapping field and projectField
   * gives the same hash.
   */
  @Override
  public int hashCode() {
    return field.hashCode() + projectField.hashCode();
  }

  @Override
  protected boolean blindlyEquals(ProblemSolution solution) {
    if (!(solution instanceof FixIssuesSolution)) {
      return false;
    }
    final FixIssuesSolution that = (FixIssuesSolution) solution;
    return EntityOperations.equals(this.field, that.field) && EntityOperations.equals(this.projectField, that.projectField);
  }
}
