// Stand-in for the language workbench's XML language (not the original): the cells of an element's declaration.
package jetbrains.mps.xml.editor;

import jetbrains.mps.nodeEditor.AbstractCellProvider;
import jetbrains.mps.nodeEditor.EditorContext;
import jetbrains.mps.nodeEditor.cells.EditorCell;
import jetbrains.mps.nodeEditor.cells.EditorCell_Collection;
import jetbrains.mps.nodeEditor.cells.EditorCell_Constant;
import jetbrains.mps.smodel.SNode;

public class Element_elementDeclaration extends AbstractCellProvider {
  public Element_elementDeclaration(SNode node) {
    super(node);
  }

  public EditorCell createEditorCell(EditorContext editorContext) {
    EditorCell_Collection cell = EditorCell_Collection.createHorizontal(editorContext, getSNode());
    // This stub shows each declaration as one read-only text cell of its toString, whereas in MPS
    // each child gets its own editor cells.
    for (SNode child : getSNode().getChildren("elementDeclaration")) {
      cell.addEditorCell(new EditorCell_Constant(editorContext, child, child.toString()));
    }
    return cell;
  }
}
