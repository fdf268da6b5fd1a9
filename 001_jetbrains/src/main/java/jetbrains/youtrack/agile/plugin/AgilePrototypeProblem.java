/*
 * A deletion problem for a prototype that is tied to one agile entity, so equality and hashing
 * cover both the inherited prototype state and the agile.
 */
package jetbrains.youtrack.agile.plugin;

import jetbrains.charisma.customfields.complex.common.DeletePrototypeProblem;
import jetbrains.exodus.entitystore.Entity;

public abstract class AgilePrototypeProblem extends DeletePrototypeProblem {
  protected final Entity agile;

  public AgilePrototypeProblem(Entity prototype, Entity agile) {
    super(prototype);
    this.agile = agile;
  }

  @Override
  protected boolean blindlyEquals(final DeletePrototypeProblem that) {
    // Two problems match only when the inherited comparison agrees and the other one is also
    // agile-bound with an equal agile.
    if (!super.blindlyEquals(that)) {
      return false;
    }
    if (that instanceof AgilePrototypeProblem) {
      return nullSafeEquals(((AgilePrototypeProblem) that).agile, this.agile);
    }
    return false;
  }

  @Override
  public int hashCode() {
    // The product of both hashes, so problems equal under blindlyEquals also get equal hash codes.
    return super.hashCode() * ((((AgilePrototypeProblem) this).agile).hashCode());
  }

  @SuppressWarnings("ConstantConditions")
  private static boolean nullSafeEquals(Object $this, Object obj) {
    return ($this != null ? $this.equals(obj) : obj == null);
  }

}
