// Stand-in for the language workbench (not the original): a concept's editor; its inspector is
// empty unless it makes one.
package jetbrains.mps.nodeEditor;

import jetbrains.mps.nodeEditor.cells.EditorCell;
import jetbrains.mps.nodeEditor.cells.EditorCell_Collection;
import jetbrains.mps.smodel.SNode;

public abstract class DefaultNodeEditor {
  public abstract EditorCell createEditorCell(EditorContext editorContext, SNode node);

  public EditorCell createInspectedCell(EditorContext editorContext, SNode node) {
    return EditorCell_Collection.createHorizontal(editorContext, node);
  }
}
