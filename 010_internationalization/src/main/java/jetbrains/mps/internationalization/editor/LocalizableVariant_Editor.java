/*
 * Gives a node one editor view: the cell that LocalizableMessage_EditorComponent builds for it,
 * with no wrapping collection. This editor defines no createInspectedCell, so the inspector uses
 * the behaviour inherited from DefaultNodeEditor.
 */
package jetbrains.mps.internationalization.editor;

import jetbrains.mps.nodeEditor.AbstractCellProvider;
import jetbrains.mps.nodeEditor.DefaultNodeEditor;
import jetbrains.mps.nodeEditor.EditorContext;
import jetbrains.mps.nodeEditor.cells.EditorCell;
import jetbrains.mps.smodel.SNode;

public class LocalizableVariant_Editor extends DefaultNodeEditor {
  public LocalizableVariant_Editor() {
  }

  public EditorCell createEditorCell(EditorContext editorContext, final SNode node) {
    return this.createComponent_o7y4ke_a(editorContext, node);
  }

  private EditorCell createComponent_o7y4ke_a(final EditorContext editorContext, final SNode node) {
    AbstractCellProvider cellProvider = new LocalizableMessage_EditorComponent(node);
    EditorCell editorCell = cellProvider.createEditorCell(editorContext);
    return editorCell;
  }
}
