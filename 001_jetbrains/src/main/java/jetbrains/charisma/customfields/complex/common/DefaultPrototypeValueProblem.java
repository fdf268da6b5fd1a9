/*
 * Abstract problem that ties a field being deleted to one bundle custom field defaults entity. It
 * extends the field-based equality and hash code with that defaults entity, and lets subclasses
 * ask whether the bundle offers another value to use instead.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

/**
 * Problem raised when the field to delete is used as a default value in bundle custom field defaults.
 */
public abstract class DefaultPrototypeValueProblem extends DeleteFieldProblem {
  /**
   * The defaults entity that refers to the field; it is part of both equality and the hash code.
   */
  private Entity defaults;

  public DefaultPrototypeValueProblem(Entity field, Entity defaults) {
    super(field);
    this.defaults = defaults;
  }

  public Entity getDefaults() {
    return defaults;
  }

  /**
   * True when the defaults' bundle has at least one child other than the field being deleted. For
   * example, children {A, B} with field A gives true, while children {A} gives false.
   */
  protected boolean hasValueToReplaceWith() {
    return !QueryOperations.isEmpty(Sequence.fromIterable(AssociationSemantics.getToMany(AssociationSemantics.getToOne(defaults, "bundle"), "children")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return !EntityOperations.equals(it, getField());
      }
    }));
  }

  @Override
  public int hashCode() {
    // Equal problems share both field and defaults, so summing the two hashes stays consistent
    // with equals.
    return super.hashCode() + defaults.hashCode();
  }

  @Override
  protected boolean blindlyEquals(DeleteFieldProblem o) {
    if (!(o instanceof DefaultPrototypeValueProblem)) {
      return false;
    }
    DefaultPrototypeValueProblem that = (DefaultPrototypeValueProblem) o;
    return super.blindlyEquals(o) && EntityOperations.equals(defaults, that.defaults);
  }
}
