// Stand-in for the language workbench's XML schema language (not the original): behaviour of an
// element declaration.
package jetbrains.mps.xmlSchema.behavior;

import java.util.List;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SNodeOperations;
import jetbrains.mps.smodel.SNode;

public class ElementDeclaration_Behavior {
  /**
   * The attribute declarations below the element declaration.
   */
  public static List<SNode> call_getAttributeDeclarations_1213877429821(SNode thisNode) {
    return SNodeOperations.getDescendants(thisNode, "jetbrains.mps.xmlSchema.structure.AttributeDeclaration", false, new String[0]);
  }
}
