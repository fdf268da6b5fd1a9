// Stand-in for the language workbench (not the original): the cell of a property, showing its
// value or the no-target text.
package jetbrains.mps.lang.editor.cellProviders;

import jetbrains.mps.nodeEditor.EditorContext;
import jetbrains.mps.nodeEditor.cellProviders.CellProviderWithRole;
import jetbrains.mps.nodeEditor.cells.EditorCell;
import jetbrains.mps.nodeEditor.cells.EditorCell_Constant;
import jetbrains.mps.nodeEditor.cells.EditorCell_Property;
import jetbrains.mps.nodeEditor.cells.ModelAccessor;
import jetbrains.mps.smodel.SNode;

public class PropertyCellProvider extends CellProviderWithRole {
  public PropertyCellProvider(SNode node, EditorContext editorContext) {
    super(node, editorContext);
  }

  public EditorCell createEditorCell(EditorContext editorContext) {
    final SNode node = getSNode();
    if (node.getProperty(myRole) == null) {
      return new EditorCell_Constant(editorContext, node, myNoTargetText);
    }
    return EditorCell_Property.create(editorContext, new ModelAccessor() {
      public String getText() {
        return node.getProperty(myRole);
      }

      public void setText(String text) {
        if (!(myReadOnly)) {
          node.setProperty(myRole, text);
        }
      }

      public boolean isValidText(String text) {
        return !(myReadOnly);
      }
    }, node);
  }
}
