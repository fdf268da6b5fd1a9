// Stand-in for the language workbench (not the original): the editor an intention or a cell
// works in: its model, operation context and selection. There is no editor window.
package jetbrains.mps.nodeEditor;

import java.awt.Component;
import java.util.List;
import jetbrains.mps.nodeEditor.cells.EditorCell;
import jetbrains.mps.smodel.IOperationContext;
import jetbrains.mps.smodel.IScope;
import jetbrains.mps.smodel.SModel;
import jetbrains.mps.smodel.SNode;

public class EditorContext {
  private final SModel myModel;
  private final IOperationContext myOperationContext;
  private final List<SNode> mySelectedNodes;
  private final EditorCell mySelectedCell;

  public EditorContext(SModel model, IOperationContext operationContext, List<SNode> selectedNodes, EditorCell selectedCell) {
    myModel = model;
    myOperationContext = operationContext;
    mySelectedNodes = selectedNodes;
    mySelectedCell = selectedCell;
  }

  public SModel getModel() {
    return myModel;
  }

  public IOperationContext getOperationContext() {
    return myOperationContext;
  }

  public IScope getScope() {
    return myOperationContext.getScope();
  }

  public List<SNode> getSelectedNodes() {
    return mySelectedNodes;
  }

  public SNode getSelectedNode() {
    return (mySelectedNodes.isEmpty() ? null : mySelectedNodes.get(mySelectedNodes.size() - 1));
  }

  public EditorCell getSelectedCell() {
    return mySelectedCell;
  }

  public EditorCell getContextCell() {
    return mySelectedCell;
  }

  public Component getNodeEditorComponent() {
    return null;
  }
}
