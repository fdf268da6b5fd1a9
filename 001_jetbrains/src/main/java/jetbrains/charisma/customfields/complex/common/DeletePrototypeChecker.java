/*
 * Base type for checks run before a custom field prototype is deleted: each subclass yields the
 * problems that deletion would cause, and carries a settable description.
 */
package jetbrains.charisma.customfields.complex.common;

import jetbrains.exodus.entitystore.Entity;

public abstract class DeletePrototypeChecker {
  private String myDescription;

  /**
   * Returns the problems that deleting the given prototype would cause.
   */
  public abstract Iterable<? extends DeletePrototypeProblem> getProblems(Entity prototype);

  public String getDescription() {
    return myDescription;
  }

  public void setDescription(String value) {
    myDescription = value;
  }
}
