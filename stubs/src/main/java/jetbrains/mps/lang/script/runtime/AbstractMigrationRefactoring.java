// Stand-in for the language workbench (not the original): one change a migration script makes to
// the instances of a concept.
package jetbrains.mps.lang.script.runtime;

import jetbrains.mps.smodel.IOperationContext;
import jetbrains.mps.smodel.SNode;

public abstract class AbstractMigrationRefactoring {
  public AbstractMigrationRefactoring(IOperationContext operationContext) {
  }

  public abstract String getName();

  public abstract String getAdditionalInfo();

  public abstract String getFqNameOfConceptToSearchInstances();

  public abstract boolean isApplicableInstanceNode(SNode node);

  public abstract void doUpdateInstanceNode(SNode node);

  public abstract boolean isShowAsIntention();
}
