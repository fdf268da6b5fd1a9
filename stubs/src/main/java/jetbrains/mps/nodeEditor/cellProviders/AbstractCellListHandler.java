// Stand-in for the language workbench (not the original): makes the cells of a role's child
// list: a cell per child with separators between, or the empty cell.
package jetbrains.mps.nodeEditor.cellProviders;

import java.util.List;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SLinkOperations;
import jetbrains.mps.nodeEditor.EditorContext;
import jetbrains.mps.nodeEditor.cellLayout.CellLayout_Indent;
import jetbrains.mps.nodeEditor.cells.EditorCell;
import jetbrains.mps.nodeEditor.cells.EditorCell_Collection;
import jetbrains.mps.smodel.SNode;

public abstract class AbstractCellListHandler {
  private final SNode myOwner;
  private final String myElementRole;

  public AbstractCellListHandler(SNode owner, String elementRole, EditorContext editorContext) {
    myOwner = owner;
    myElementRole = elementRole;
  }

  public SNode getOwner() {
    return myOwner;
  }

  public String getElementRole() {
    return myElementRole;
  }

  public SNode getLinkDeclaration() {
    return SLinkOperations.findLinkDeclaration(myOwner.getConceptFqName(), myElementRole);
  }

  public abstract SNode createNodeToInsert(EditorContext editorContext);

  public abstract EditorCell createNodeCell(EditorContext editorContext, SNode elementNode);

  public abstract EditorCell createEmptyCell(EditorContext editorContext);

  public EditorCell createSeparatorCell(EditorContext editorContext, SNode node) {
    return null;
  }

  public EditorCell_Collection createCells(EditorContext editorContext, CellLayout_Indent layout, boolean selectable) {
    EditorCell_Collection cells = EditorCell_Collection.createIndent2(editorContext, myOwner);
    List<SNode> elements = SLinkOperations.getTargets(myOwner, myElementRole, true);
    for (SNode element : elements) {
      if (element != elements.get(0)) {
        EditorCell separator = createSeparatorCell(editorContext, element);
        if (separator != null) {
          cells.addEditorCell(separator);
        }
      }
      cells.addEditorCell(createNodeCell(editorContext, element));
    }
    if (elements.isEmpty()) {
      cells.addEditorCell(createEmptyCell(editorContext));
    }
    return cells;
  }
}
