/*
 * Holds a settable list of field delete checkers; it only stores and returns the list.
 */
package jetbrains.charisma.customfields.complex.common;

import java.util.List;

public class DeleteFieldCheckers {
  private List<DeleteFieldChecker> myCheckers;

  public List<DeleteFieldChecker> getCheckers() {
    return myCheckers;
  }

  public void setCheckers(List<DeleteFieldChecker> value) {
    myCheckers = value;
  }
}
