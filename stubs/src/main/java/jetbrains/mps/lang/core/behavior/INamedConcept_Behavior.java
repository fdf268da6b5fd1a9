// Stand-in for the language workbench (not the original): a named node's full name, its model's
// name and its own.
package jetbrains.mps.lang.core.behavior;

import jetbrains.mps.smodel.SNode;

public class INamedConcept_Behavior {
  public static String virtual_getFqName_1213877404258(SNode thisNode) {
    return (thisNode.getModel() == null ? thisNode.getName() : thisNode.getModel().getLongName() + "." + thisNode.getName());
  }

  public static String call_getFqName_1213877404258(SNode thisNode) {
    return virtual_getFqName_1213877404258(thisNode);
  }
}
