// Stand-in for the language workbench (not the original): deletes a node from its cell.
package jetbrains.mps.nodeEditor.cellActions;

import jetbrains.mps.smodel.SNode;

public class CellAction_DeleteNode {
  private final SNode myNode;

  public CellAction_DeleteNode(SNode node) {
    myNode = node;
  }
}
