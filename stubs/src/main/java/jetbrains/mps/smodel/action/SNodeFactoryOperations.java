// Stand-in for the language workbench (not the original): makes a new child node in a role.
package jetbrains.mps.smodel.action;

import jetbrains.mps.lang.smodel.generator.smodelAdapter.SLinkOperations;
import jetbrains.mps.smodel.SNode;

public class SNodeFactoryOperations {
  public static SNode addNewChild(SNode node, String role, String childConceptFqName) {
    return SLinkOperations.addNewChild(node, role, childConceptFqName);
  }
}
