/*
 * Shows a node in two ways, each produced by a cell provider built for that node. The main editor
 * cell comes from LocalizableMessage_EditorComponent, and the inspector cell comes from
 * LocalizableMessageInspector_EditorComponent. Each call creates a new provider, so nothing is
 * shared between calls or between the two views.
 */
package jetbrains.mps.internationalization.editor;

import jetbrains.mps.nodeEditor.AbstractCellProvider;
import jetbrains.mps.nodeEditor.DefaultNodeEditor;
import jetbrains.mps.nodeEditor.EditorContext;
import jetbrains.mps.nodeEditor.cells.EditorCell;
import jetbrains.mps.smodel.SNode;

public class LocalizableContent_Editor extends DefaultNodeEditor {
  public LocalizableContent_Editor() {
  }

  public EditorCell createEditorCell(EditorContext editorContext, final SNode node) {
    return this.createComponent_20d8bo_a(editorContext, node);
  }

  public EditorCell createInspectedCell(EditorContext editorContext, final SNode node) {
    return this.createComponent_20d8bo_a_0(editorContext, node);
  }

  /**
   * The provider keeps the node from its constructor, so its createEditorCell only needs the
   * context.
   */
  private EditorCell createComponent_20d8bo_a(final EditorContext editorContext, final SNode node) {
    AbstractCellProvider cellProvider = new LocalizableMessage_EditorComponent(node);
    EditorCell editorCell = cellProvider.createEditorCell(editorContext);
    return editorCell;
  }

  private EditorCell createComponent_20d8bo_a_0(final EditorContext editorContext, final SNode node) {
    AbstractCellProvider cellProvider = new LocalizableMessageInspector_EditorComponent(node);
    EditorCell editorCell = cellProvider.createEditorCell(editorContext);
    return editorCell;
  }
}
