// Stand-in for the language workbench (not the original): a concept with no constraints of its
// own; subclasses override the checks they have.
package jetbrains.mps.smodel.runtime.base;

import java.util.HashMap;
import java.util.Map;
import jetbrains.mps.smodel.IOperationContext;
import jetbrains.mps.smodel.SNode;
import jetbrains.mps.smodel.runtime.CheckingNodeContext;
import jetbrains.mps.smodel.runtime.ConstraintsDescriptor;
import jetbrains.mps.smodel.runtime.ReferenceConstraintsDescriptor;

public class BaseConstraintsDescriptor implements ConstraintsDescriptor {
  private final String myConceptFqName;

  public BaseConstraintsDescriptor(String conceptFqName) {
    myConceptFqName = conceptFqName;
  }

  public boolean hasOwnCanBeChildMethod() {
    return false;
  }

  public boolean canBeChild(SNode node, SNode parentNode, SNode link, SNode childConcept, IOperationContext operationContext, CheckingNodeContext checkingNodeContext) {
    return true;
  }

  public boolean hasOwnCanBeParentMethod() {
    return false;
  }

  public boolean canBeParent(SNode node, SNode childNode, SNode childConcept, SNode link, IOperationContext operationContext, CheckingNodeContext checkingNodeContext) {
    return true;
  }

  public boolean hasOwnCanBeAncestorMethod() {
    return false;
  }

  public boolean canBeAncestor(SNode node, SNode childNode, SNode childConcept, IOperationContext operationContext, CheckingNodeContext checkingNodeContext) {
    return true;
  }

  protected Map<String, ReferenceConstraintsDescriptor> getNotDefaultReferences() {
    return new HashMap<String, ReferenceConstraintsDescriptor>();
  }

  public ReferenceConstraintsDescriptor getReference(String role) {
    return getNotDefaultReferences().get(role);
  }

  public String toString() {
    return myConceptFqName;
  }
}
