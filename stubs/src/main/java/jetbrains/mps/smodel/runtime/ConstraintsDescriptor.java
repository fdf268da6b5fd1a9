// Stand-in for the language workbench (not the original): where a concept's nodes may stand.
package jetbrains.mps.smodel.runtime;

import jetbrains.mps.smodel.IOperationContext;
import jetbrains.mps.smodel.SNode;

/**
 * Has no canBeRoot, which the workbench's constraints descriptor also declares.
 */
public interface ConstraintsDescriptor {
  boolean canBeChild(SNode node, SNode parentNode, SNode link, SNode childConcept, IOperationContext operationContext, CheckingNodeContext checkingNodeContext);

  boolean canBeParent(SNode node, SNode childNode, SNode childConcept, SNode link, IOperationContext operationContext, CheckingNodeContext checkingNodeContext);

  boolean canBeAncestor(SNode node, SNode childNode, SNode childConcept, IOperationContext operationContext, CheckingNodeContext checkingNodeContext);
}
