// Stand-in for the language workbench (not the original): a scope provider that adds nothing;
// subclasses override what they give.
package jetbrains.mps.smodel.runtime.base;

import jetbrains.mps.smodel.IOperationContext;
import jetbrains.mps.smodel.SNodePointer;
import jetbrains.mps.smodel.runtime.ReferenceConstraintsContext;
import jetbrains.mps.smodel.runtime.ReferencePresentationContext;
import jetbrains.mps.smodel.runtime.ReferenceScopeProvider;

public class BaseScopeProvider implements ReferenceScopeProvider {
  public boolean hasPresentation() {
    return false;
  }

  public String getPresentation(IOperationContext operationContext, ReferencePresentationContext context) {
    return null;
  }

  public Object createSearchScopeOrListOfNodes(IOperationContext operationContext, ReferenceConstraintsContext context) {
    return null;
  }

  public SNodePointer getSearchScopeValidatorNode() {
    return null;
  }
}
