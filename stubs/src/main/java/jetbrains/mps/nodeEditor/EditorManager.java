// Stand-in for the language workbench (not the original): wraps a cell for an attribute on its
// role; the stand-in's nodes carry no attributes, so the cell is kept as it is.
package jetbrains.mps.nodeEditor;

import jetbrains.mps.nodeEditor.cells.EditorCell;
import jetbrains.mps.smodel.IOperationContext;
import jetbrains.mps.smodel.SNode;

public class EditorManager {
  private static final EditorManager INSTANCE = new EditorManager();

  public static EditorManager getInstanceFromContext(IOperationContext operationContext) {
    return INSTANCE;
  }

  public EditorCell createRoleAttributeCell(EditorContext editorContext, SNode attributeConcept, Class attributeKind, EditorCell cell) {
    return cell;
  }
}
