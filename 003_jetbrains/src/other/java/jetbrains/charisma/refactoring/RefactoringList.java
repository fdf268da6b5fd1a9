package jetbrains.charisma.refactoring;

import java.util.List;

/**
 * Holds a list of Refactoring instances through a plain getter and setter; the list stays null
 * until setRefactorings is called.
 */
public class RefactoringList {
  private List<Refactoring> myRefactorings;

  public RefactoringList() {
  }

  public List<Refactoring> getRefactorings() {
    return this.myRefactorings;
  }

  public void setRefactorings(List<Refactoring> refactorings) {
    this.myRefactorings = refactorings;
  }
}
