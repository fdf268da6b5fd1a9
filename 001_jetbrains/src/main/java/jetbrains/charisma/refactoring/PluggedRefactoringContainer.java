/*
 * Holds RefactoringList objects. The list starts empty, so the getter returns null only if the
 * setter was given null. The setter stores the given list itself rather than a copy.
 */
package jetbrains.charisma.refactoring;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the refactoring lists the configuration plugs in; they are applied in list order.
 */
public class PluggedRefactoringContainer {

  private List<RefactoringList> myRefactoringLists = new ArrayList<RefactoringList>();

  public PluggedRefactoringContainer() {
  }

  public List<RefactoringList> getRefactoringLists() {
    return this.myRefactoringLists;
  }

  public void setRefactoringLists(List<RefactoringList> refactoringLists) {
    myRefactoringLists = refactoringLists;
  }
}
