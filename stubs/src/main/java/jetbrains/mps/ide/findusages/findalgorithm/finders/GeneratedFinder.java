// Stand-in for the language workbench (not the original): base of a language's finders.
package jetbrains.mps.ide.findusages.findalgorithm.finders;

import java.util.List;
import jetbrains.mps.progress.ProgressMonitor;
import jetbrains.mps.smodel.IScope;
import jetbrains.mps.smodel.SNode;

public abstract class GeneratedFinder {
  public abstract String getDescription();

  public abstract String getLongDescription();

  public abstract String getConcept();

  public abstract boolean isApplicable(SNode node);

  protected abstract void doFind(SNode node, IScope scope, List<SNode> results, ProgressMonitor monitor);

  public abstract String getNodeCategory(SNode node);
}
