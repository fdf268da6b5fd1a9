/*
 * Hands both views of a node to cell providers: the main editor goes to
 * LocalizableMessage_EditorComponent, and the inspector goes to
 * LocalizableMessageInspector_EditorComponent, which shows the id label and the editable id
 * property. The result matches LocalizableContent_Editor. The only difference is that the helper
 * suffixes are swapped here.
 */
package jetbrains.mps.internationalization.editor;

import jetbrains.mps.nodeEditor.AbstractCellProvider;
import jetbrains.mps.nodeEditor.DefaultNodeEditor;
import jetbrains.mps.nodeEditor.EditorContext;
import jetbrains.mps.nodeEditor.cells.EditorCell;
import jetbrains.mps.smodel.SNode;

public class LocalizationObject_Editor extends DefaultNodeEditor {
  public LocalizationObject_Editor() {
  }

  public EditorCell createEditorCell(EditorContext editorContext, final SNode node) {
    return this.createComponent_63liy2_a_0(editorContext, node);
  }

  public EditorCell createInspectedCell(EditorContext editorContext, final SNode node) {
    return this.createComponent_63liy2_a(editorContext, node);
  }

  private EditorCell createComponent_63liy2_a(final EditorContext editorContext, final SNode node) {
    AbstractCellProvider cellProvider = new LocalizableMessageInspector_EditorComponent(node);
    EditorCell editorCell = cellProvider.createEditorCell(editorContext);
    return editorCell;
  }

  /**
   * Despite the _a_0 suffix, this helper serves createEditorCell and not the inspector.
   */
  private EditorCell createComponent_63liy2_a_0(final EditorContext editorContext, final SNode node) {
    AbstractCellProvider cellProvider = new LocalizableMessage_EditorComponent(node);
    EditorCell editorCell = cellProvider.createEditorCell(editorContext);
    return editorCell;
  }
}
