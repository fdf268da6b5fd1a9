/*
 * Builds the editor cells for a message node: a horizontal collection wrapping one child
 * collection, which holds the nodes in the "parts" role. Both public entry points end in
 * createCollection_lmsg_a. The nested list handler makes new parts through NodeFactoryManager and
 * supplies the placeholder cell shown when the list is empty.
 */
package jetbrains.mps.internationalization.editor;

import jetbrains.mps.lang.editor.cellProviders.RefNodeListHandler;
import jetbrains.mps.nodeEditor.AbstractCellProvider;
import jetbrains.mps.nodeEditor.EditorContext;
import jetbrains.mps.nodeEditor.cellLayout.CellLayout_Indent;
import jetbrains.mps.nodeEditor.cellProviders.AbstractCellListHandler;
import jetbrains.mps.nodeEditor.cells.EditorCell;
import jetbrains.mps.nodeEditor.cells.EditorCell_Collection;
import jetbrains.mps.nodeEditor.cells.EditorCell_Constant;
import jetbrains.mps.smodel.SNode;
import jetbrains.mps.smodel.action.NodeFactoryManager;

/**
 * The main view of a message, shared by the editors of this package: its parts on one line, in
 * order. The id is shown by LocalizableMessageInspector_EditorComponent.
 */
public class LocalizableMessage_EditorComponent extends AbstractCellProvider {
  public LocalizableMessage_EditorComponent(SNode node) {
    super(node);
  }

  @Override
  public EditorCell createEditorCell(EditorContext editorContext) {
    // Uses the node given to the constructor; the two-argument overload lets a caller render
    // another node with the same layout.
    return this.createEditorCell(editorContext, this.getSNode());
  }

  public EditorCell createEditorCell(EditorContext editorContext, final SNode node) {
    return this.createCollection_lmsg_a(editorContext, node);
  }

  private EditorCell createCollection_lmsg_a(final EditorContext editorContext, final SNode node) {
    EditorCell_Collection editorCell = EditorCell_Collection.createHorizontal(editorContext, node);
    editorCell.setCellId("Collection_lmsg_a");
    editorCell.addEditorCell(this.createRefNodeList_lmsg_a0(editorContext, node));
    return editorCell;
  }

  private EditorCell createRefNodeList_lmsg_a0(final EditorContext editorContext, final SNode node) {
    AbstractCellListHandler handler = new LocalizableMessage_EditorComponent.partsListHandler_lmsg_a0(node, "parts", editorContext);
    // The parts are laid out with CellLayout_Indent inside the horizontal wrapper.
    EditorCell_Collection editorCell = handler.createCells(editorContext, new CellLayout_Indent(), false);
    editorCell.setCellId("refNodeList_parts");
    // The cell takes its role from the handler, so it matches the "parts" role passed to the
    // handler's constructor.
    editorCell.setRole(handler.getElementRole());
    return editorCell;
  }

  /**
   * A message with no parts shows an empty cell to type the first part into.
   */
  private static class partsListHandler_lmsg_a0 extends RefNodeListHandler {
    public partsListHandler_lmsg_a0(SNode ownerNode, String childRole, EditorContext context) {
      super(ownerNode, childRole, context, false);
    }

    public SNode createNodeToInsert(EditorContext editorContext) {
      // New parts come from the node factory for the owner and the parts role, so any factory set
      // up for that role fills them in.
      return NodeFactoryManager.createNode(super.getOwner(), editorContext, super.getElementRole());
    }

    public EditorCell createEmptyCell(EditorContext editorContext) {
      // The cell's own text is empty; "<no parts>" is only its default text, shown while the cell
      // is empty.
      EditorCell_Constant editorCell = new EditorCell_Constant(editorContext, this.getOwner(), "");
      editorCell.setCellId("Constant_lmsg_a0a");
      editorCell.setDefaultText("<no parts>");
      return editorCell;
    }
  }
}
