// Stand-in for the language workbench (not the original): the cells of a role's child list; a
// child's cell shows the child.
package jetbrains.mps.lang.editor.cellProviders;

import jetbrains.mps.nodeEditor.EditorContext;
import jetbrains.mps.nodeEditor.cellProviders.AbstractCellListHandler;
import jetbrains.mps.nodeEditor.cells.EditorCell;
import jetbrains.mps.nodeEditor.cells.EditorCell_Constant;
import jetbrains.mps.smodel.SNode;

/**
 * This stub ignores isReverseOrder, which in the workbench lists the children backwards.
 */
public abstract class RefNodeListHandler extends AbstractCellListHandler {
  public RefNodeListHandler(SNode owner, String childRole, EditorContext editorContext, boolean isReverseOrder) {
    super(owner, childRole, editorContext);
  }

  public EditorCell createNodeCell(EditorContext editorContext, SNode elementNode) {
    return new EditorCell_Constant(editorContext, elementNode, elementNode.toString());
  }
}
