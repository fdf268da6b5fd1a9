/*
 * Base for field-deletion problems that concern one project field as well as the field value. The
 * project field takes part in hashing and equality, so two problems on the same value in different
 * projects stay distinct.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public abstract class ProjectFieldProblem extends DeleteFieldProblem {
  private final Entity projectField;

  public ProjectFieldProblem(Entity field, Entity projectField) {
    super(field);
    this.projectField = projectField;
  }

  protected Entity getProjectField() {
    return projectField;
  }

  public boolean hasValueToReplaceWith() {
    final Entity field = getField();
    // True when the value's bundle has at least one other child. For example, children {A, B} with
    // field A give true, and children {A} alone give false.
    return !QueryOperations.isEmpty(Sequence.fromIterable(AssociationSemantics.getToMany(AssociationSemantics.getToOne(field, "bundle"), "children")).where(new IWhereFilter<Entity>() {
      @Override
      public boolean accept(Entity it) {
        return !(EntityOperations.equals(it, field));
      }
    }));
  }

  @Override
  public int hashCode() {
    return super.hashCode() + projectField.hashCode();
  }

  @Override
  protected boolean blindlyEquals(DeleteFieldProblem o) {
    if (!(o instanceof ProjectFieldProblem)) {
      return false;
    }
    ProjectFieldProblem that = (ProjectFieldProblem) o;
    // Equal only when the base fields match and both problems point at the same project field
    // entity.
    return super.blindlyEquals(that) && EntityOperations.equals(that.projectField, projectField);
  }
}
