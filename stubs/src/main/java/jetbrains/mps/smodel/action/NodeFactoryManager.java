// Stand-in for the language workbench (not the original): the node an editor inserts into a
// role. The stand-in's concept descriptors carry no link targets, so it has none to make.
package jetbrains.mps.smodel.action;

import jetbrains.mps.nodeEditor.EditorContext;
import jetbrains.mps.smodel.SNode;

public class NodeFactoryManager {
  public static SNode createNode(SNode enclosingNode, EditorContext editorContext, String role) {
    // The workbench returns a new target-concept node.
    return null;
  }
}
