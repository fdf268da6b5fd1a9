/*
 * Holds a list of Refactoring objects in bean-property style; the list is stored and returned
 * exactly as given and is null until setRefactorings is called.
 */
package jetbrains.charisma.refactoring;

import java.util.List;

public class RefactoringList {

  private List<Refactoring> myRefactorings;

  public RefactoringList() {
  }

  public List<Refactoring> getRefactorings() {
    return this.myRefactorings;
  }

  public void setRefactorings(List<Refactoring> refactorings) {
    myRefactorings = refactorings;
  }
}
