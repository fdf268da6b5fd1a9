// Stand-in for the language workbench (not the original): a named migration script and its
// changes.
package jetbrains.mps.lang.script.runtime;

import java.util.ArrayList;
import java.util.List;

public class BaseMigrationScript {
  private final String myName;
  private final List<AbstractMigrationRefactoring> myRefactorings = new ArrayList<AbstractMigrationRefactoring>();

  public BaseMigrationScript(String name) {
    myName = name;
  }

  public void addRefactoring(AbstractMigrationRefactoring refactoring) {
    myRefactorings.add(refactoring);
  }
}
