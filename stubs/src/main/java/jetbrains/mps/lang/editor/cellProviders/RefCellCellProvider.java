// Stand-in for the language workbench (not the original): the cell of a reference, made by the
// inline provider for the target, or the no-target text.
package jetbrains.mps.lang.editor.cellProviders;

import jetbrains.mps.lang.smodel.generator.smodelAdapter.SLinkOperations;
import jetbrains.mps.nodeEditor.EditorContext;
import jetbrains.mps.nodeEditor.cellProviders.CellProviderWithRole;
import jetbrains.mps.nodeEditor.cells.EditorCell;
import jetbrains.mps.nodeEditor.cells.EditorCell_Constant;
import jetbrains.mps.smodel.SNode;

public class RefCellCellProvider extends CellProviderWithRole {
  public RefCellCellProvider(SNode node, EditorContext editorContext) {
    super(node, editorContext);
  }

  public EditorCell createEditorCell(EditorContext editorContext) {
    SNode target = SLinkOperations.getTarget(getSNode(), myRole, false);
    if (target == null || myAuxiliaryCellProvider == null) {
      return new EditorCell_Constant(editorContext, getSNode(), (target == null ? myNoTargetText : target.getName()));
    }
    myAuxiliaryCellProvider.setTarget(target, getSNode(), SLinkOperations.findLinkDeclaration(getSNode().getConceptFqName(), myRole));
    return myAuxiliaryCellProvider.createEditorCell(editorContext);
  }
}
