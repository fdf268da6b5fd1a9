/*
 * Lays out a node's main editor as a horizontal collection with one child, the cell that
 * LocalizableMessage_EditorComponent builds for the node. The inspector view is the bare cell from
 * LocalizableMessageInspector_EditorComponent. Both providers are created again on every call and
 * take the node in their constructors, so the two views hold no shared state.
 */
package jetbrains.mps.internationalization.editor;

import jetbrains.mps.nodeEditor.AbstractCellProvider;
import jetbrains.mps.nodeEditor.DefaultNodeEditor;
import jetbrains.mps.nodeEditor.EditorContext;
import jetbrains.mps.nodeEditor.cells.EditorCell;
import jetbrains.mps.nodeEditor.cells.EditorCell_Collection;
import jetbrains.mps.smodel.SNode;

public class LocalizableJsExpression_Editor extends DefaultNodeEditor {
  public LocalizableJsExpression_Editor() {
  }

  public EditorCell createEditorCell(EditorContext editorContext, final SNode node) {
    return this.createCollection_5qv84q_a(editorContext, node);
  }

  public EditorCell createInspectedCell(EditorContext editorContext, final SNode node) {
    return this.createComponent_5qv84q_a(editorContext, node);
  }

  /**
   * This wrapper adds only one horizontal layer around the component cell. Any extra cells added
   * here would line up beside it.
   */
  private EditorCell createCollection_5qv84q_a(final EditorContext editorContext, final SNode node) {
    EditorCell_Collection editorCell = EditorCell_Collection.createHorizontal(editorContext, node);
    // The fixed id keeps this wrapper apart from the cells inside the component.
    editorCell.setCellId("Collection_5qv84q_a");
    editorCell.addEditorCell(this.createComponent_5qv84q_a0(editorContext, node));
    return editorCell;
  }

  private EditorCell createComponent_5qv84q_a0(final EditorContext editorContext, final SNode node) {
    AbstractCellProvider cellProvider = new LocalizableMessage_EditorComponent(node);
    EditorCell editorCell = cellProvider.createEditorCell(editorContext);
    return editorCell;
  }

  private EditorCell createComponent_5qv84q_a(final EditorContext editorContext, final SNode node) {
    AbstractCellProvider cellProvider = new LocalizableMessageInspector_EditorComponent(node);
    EditorCell editorCell = cellProvider.createEditorCell(editorContext);
    return editorCell;
  }
}
