// Stand-in for the language workbench (not the original): makes the cells of a node.
package jetbrains.mps.nodeEditor;

import jetbrains.mps.nodeEditor.cells.EditorCell;
import jetbrains.mps.smodel.SNode;

public abstract class AbstractCellProvider {
  protected SNode myNode;

  public AbstractCellProvider() {
  }

  public AbstractCellProvider(SNode node) {
    myNode = node;
  }

  public SNode getSNode() {
    return myNode;
  }

  public abstract EditorCell createEditorCell(EditorContext editorContext);
}
