/*
 * Initializes a new CSS style text node by giving it a fresh CSS property list child and marking
 * that list horizontal.
 */
package jetbrains.mps.webr.stateless.template.behavior;

import jetbrains.mps.lang.smodel.generator.smodelAdapter.SLinkOperations;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SPropertyOperations;
import jetbrains.mps.smodel.SNode;

public class CssStyleText_Behavior {
  public static void init(SNode thisNode) {
    SLinkOperations.setNewChild(thisNode, "propertyList", "jetbrains.mps.webr.css.structure.PropertyList");
    // The flag is stored as the string "true" on the child, which is read back through the link
    // that was just filled.
    SPropertyOperations.set(SLinkOperations.getTarget(thisNode, "propertyList", true), "horizontal", "true");
  }
}
