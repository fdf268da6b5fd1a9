// Stand-in for the language workbench (not the original): the cell of a child, or the no-target
// text.
package jetbrains.mps.lang.editor.cellProviders;

import jetbrains.mps.lang.smodel.generator.smodelAdapter.SLinkOperations;
import jetbrains.mps.nodeEditor.EditorContext;
import jetbrains.mps.nodeEditor.cellProviders.CellProviderWithRole;
import jetbrains.mps.nodeEditor.cells.EditorCell;
import jetbrains.mps.nodeEditor.cells.EditorCell_Constant;
import jetbrains.mps.smodel.SNode;

public class RefNodeCellProvider extends CellProviderWithRole {
  public RefNodeCellProvider(SNode node, EditorContext editorContext) {
    super(node, editorContext);
  }

  public EditorCell createEditorCell(EditorContext editorContext) {
    SNode child = SLinkOperations.getTarget(getSNode(), myRole, true);
    // A child is just a constant text cell here; MPS builds the child's editor.
    return (child == null ? new EditorCell_Constant(editorContext, getSNode(), myNoTargetText) : new EditorCell_Constant(editorContext, child, child.toString()));
  }
}
