/*
 * Lays out a node's main editor as a horizontal collection with one child, the cell that
 * LocalizableMessage_EditorComponent builds for the same node. The inspector view is returned
 * directly from LocalizableMessageInspector_EditorComponent, with no wrapping collection. Every
 * call creates new providers, each bound to the node through its constructor, so the two views
 * share no state.
 */
package jetbrains.mps.internationalization.editor;

import jetbrains.mps.nodeEditor.AbstractCellProvider;
import jetbrains.mps.nodeEditor.DefaultNodeEditor;
import jetbrains.mps.nodeEditor.EditorContext;
import jetbrains.mps.nodeEditor.cells.EditorCell;
import jetbrains.mps.nodeEditor.cells.EditorCell_Collection;
import jetbrains.mps.smodel.SNode;

public class LocalizableExpression_Editor extends DefaultNodeEditor {
  public LocalizableExpression_Editor() {
  }

  public EditorCell createEditorCell(EditorContext editorContext, final SNode node) {
    return this.createCollection_squudr_a(editorContext, node);
  }

  public EditorCell createInspectedCell(EditorContext editorContext, final SNode node) {
    return this.createComponent_squudr_a(editorContext, node);
  }

  /**
   * The only difference from returning the component's cell directly is this extra horizontal
   * layer. Anything else added here would sit beside it in the same row.
   */
  private EditorCell createCollection_squudr_a(final EditorContext editorContext, final SNode node) {
    EditorCell_Collection editorCell = EditorCell_Collection.createHorizontal(editorContext, node);
    // A fixed id names the wrapper separately from the cells inside the component.
    editorCell.setCellId("Collection_squudr_a");
    editorCell.addEditorCell(this.createComponent_squudr_a0(editorContext, node));
    return editorCell;
  }

  private EditorCell createComponent_squudr_a0(final EditorContext editorContext, final SNode node) {
    AbstractCellProvider cellProvider = new LocalizableMessage_EditorComponent(node);
    EditorCell editorCell = cellProvider.createEditorCell(editorContext);
    return editorCell;
  }

  private EditorCell createComponent_squudr_a(final EditorContext editorContext, final SNode node) {
    AbstractCellProvider cellProvider = new LocalizableMessageInspector_EditorComponent(node);
    EditorCell editorCell = cellProvider.createEditorCell(editorContext);
    return editorCell;
  }
}
