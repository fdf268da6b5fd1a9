/*
 * Builds the inspector row for a node as one horizontal collection of three cells: the
 * keyword-styled text "id", a ":" separator, and an editable cell for the node's "id" property.
 * The single-argument createEditorCell takes the node given to the constructor and passes it to
 * the two-argument form, which does the work. The LocalizableContent, LocalizableExpression,
 * LocalizableJsExpression and LocalizationObject editors all use this class for their inspector
 * view.
 */
package jetbrains.mps.internationalization.editor;

import jetbrains.mps.baseLanguage.editor.BaseLanguageStyle_StyleSheet;
import jetbrains.mps.lang.editor.cellProviders.PropertyCellProvider;
import jetbrains.mps.nodeEditor.AbstractCellProvider;
import jetbrains.mps.nodeEditor.EditorContext;
import jetbrains.mps.nodeEditor.EditorManager;
import jetbrains.mps.nodeEditor.cellProviders.CellProviderWithRole;
import jetbrains.mps.nodeEditor.cells.EditorCell;
import jetbrains.mps.nodeEditor.cells.EditorCell_Collection;
import jetbrains.mps.nodeEditor.cells.EditorCell_Constant;
import jetbrains.mps.smodel.IOperationContext;
import jetbrains.mps.smodel.SNode;

public class LocalizableMessageInspector_EditorComponent extends AbstractCellProvider {
  public LocalizableMessageInspector_EditorComponent(SNode node) {
    super(node);
  }

  @Override
  public EditorCell createEditorCell(EditorContext editorContext) {
    return this.createEditorCell(editorContext, this.getSNode());
  }

  public EditorCell createEditorCell(EditorContext editorContext, final SNode node) {
    return this.createCollection_p8qvuz_a(editorContext, node);
  }

  /**
   * Children are added left to right, so the order of these calls is the order on screen: label,
   * colon, value.
   */
  private EditorCell createCollection_p8qvuz_a(final EditorContext editorContext, final SNode node) {
    EditorCell_Collection editorCell = EditorCell_Collection.createHorizontal(editorContext, node);
    editorCell.setCellId("Collection_p8qvuz_a");
    editorCell.addEditorCell(this.createConstant_p8qvuz_a0(editorContext, node));
    editorCell.addEditorCell(this.createConstant_p8qvuz_b0(editorContext, node));
    editorCell.addEditorCell(this.createProperty_p8qvuz_c0(editorContext, node));
    return editorCell;
  }

  private EditorCell createConstant_p8qvuz_a0(final EditorContext editorContext, final SNode node) {
    EditorCell_Constant editorCell = new EditorCell_Constant(editorContext, node, "id");
    editorCell.setCellId("Constant_p8qvuz_a0");
    // Only the "id" label takes the BaseLanguage keyword style. The colon after it has no style.
    BaseLanguageStyle_StyleSheet.getKeyWord(editorCell).apply(editorCell);
    editorCell.setDefaultText("");
    return editorCell;
  }

  private EditorCell createConstant_p8qvuz_b0(final EditorContext editorContext, final SNode node) {
    EditorCell_Constant editorCell = new EditorCell_Constant(editorContext, node, ":");
    editorCell.setCellId("Constant_p8qvuz_b0");
    editorCell.setDefaultText("");
    return editorCell;
  }

  /**
   * The editable cell is bound to the "id" property role of the node.
   */
  private EditorCell createProperty_p8qvuz_c0(final EditorContext editorContext, final SNode node) {
    CellProviderWithRole cellProvider = new PropertyCellProvider(node, editorContext);
    cellProvider.setRole("id");
    // This text is set as the provider's no-target text for the "id" role.
    cellProvider.setNoTargetText("give me id");
    EditorCell editorCell = cellProvider.createEditorCell(editorContext);
    editorCell.setCellId("property_id");
    editorCell.setSubstituteInfo(cellProvider.createDefaultSubstituteInfo());
    SNode attributeConcept = cellProvider.getRoleAttribute();
    Class attributeKind = cellProvider.getRoleAttributeClass();
    // If the "id" role carries an attribute concept, the editor manager wraps the plain property
    // cell in a cell for that attribute and returns the wrapper. Otherwise the plain cell is
    // returned unchanged.
    if(attributeConcept != null) {
      IOperationContext opContext = editorContext.getOperationContext();
      EditorManager manager = EditorManager.getInstanceFromContext(opContext);
      return manager.createRoleAttributeCell(editorContext, attributeConcept, attributeKind, editorCell);
    } else {
      return editorCell;
    }
  }
}
