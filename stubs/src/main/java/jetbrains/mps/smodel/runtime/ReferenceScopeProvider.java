// Stand-in for the language workbench (not the original): the targets a reference may take and
// how a target is shown.
package jetbrains.mps.smodel.runtime;

import jetbrains.mps.smodel.IOperationContext;
import jetbrains.mps.smodel.SNodePointer;

public interface ReferenceScopeProvider {
  boolean hasPresentation();

  String getPresentation(IOperationContext operationContext, ReferencePresentationContext context);

  Object createSearchScopeOrListOfNodes(IOperationContext operationContext, ReferenceConstraintsContext context);

  SNodePointer getSearchScopeValidatorNode();
}
