/*
 * Base type for checks run before a field is deleted: each subclass reports the problems a
 * deletion would cause, and carries a settable description.
 */
package jetbrains.charisma.customfields.complex.common;

import java.util.List;

import jetbrains.exodus.entitystore.Entity;

public abstract class DeleteFieldChecker {
  private String myDescription;

  /**
   * Returns the problems that deleting the given field would cause.
   */
  public abstract List<? extends DeleteFieldProblem> getDeleteFieldProblems(Entity field);

  public String getDescription() {
    return myDescription;
  }

  public void setDescription(String value) {
    myDescription = value;
  }
}
