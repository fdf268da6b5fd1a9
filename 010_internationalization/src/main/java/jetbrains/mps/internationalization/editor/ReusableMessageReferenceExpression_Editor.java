/*
 * Shows a node as l10n(name). The horizontal row holds the plain text "l10n", a styled "(", a cell
 * for the node's "text" reference, and a styled ")". The reference cell gets its display from the
 * nested inline provider, which shows the referenced node's "name" property as read-only text in
 * string-literal style. Both the reference cell and the name cell check their role for an
 * attribute concept and let the editor manager wrap them if one is found. No inspector view is
 * defined, so the inherited one is used.
 */
package jetbrains.mps.internationalization.editor;

import jetbrains.mps.baseLanguage.editor.BaseLanguageStyle_StyleSheet;
import jetbrains.mps.lang.editor.cellProviders.PropertyCellProvider;
import jetbrains.mps.lang.editor.cellProviders.RefCellCellProvider;
import jetbrains.mps.nodeEditor.DefaultNodeEditor;
import jetbrains.mps.nodeEditor.EditorContext;
import jetbrains.mps.nodeEditor.EditorManager;
import jetbrains.mps.nodeEditor.InlineCellProvider;
import jetbrains.mps.nodeEditor.cellProviders.CellProviderWithRole;
import jetbrains.mps.nodeEditor.cells.EditorCell;
import jetbrains.mps.nodeEditor.cells.EditorCell_Collection;
import jetbrains.mps.nodeEditor.cells.EditorCell_Constant;
import jetbrains.mps.nodeEditor.style.Style;
import jetbrains.mps.nodeEditor.style.StyleAttributes;
import jetbrains.mps.smodel.IOperationContext;
import jetbrains.mps.smodel.SNode;

public class ReusableMessageReferenceExpression_Editor extends DefaultNodeEditor {
  public ReusableMessageReferenceExpression_Editor() {
  }

  public EditorCell createEditorCell(EditorContext editorContext, final SNode node) {
    return this.createCollection_u4mn9u_a(editorContext, node);
  }

  /**
   * Children are added in display order. Keep the reference cell between the "(" and ")" constants
   * when reordering.
   */
  private EditorCell createCollection_u4mn9u_a(final EditorContext editorContext, final SNode node) {
    EditorCell_Collection editorCell = EditorCell_Collection.createHorizontal(editorContext, node);
    editorCell.setCellId("Collection_u4mn9u_a");
    editorCell.addEditorCell(this.createConstant_u4mn9u_a0(editorContext, node));
    editorCell.addEditorCell(this.createConstant_u4mn9u_b0(editorContext, node));
    editorCell.addEditorCell(this.createRefCell_u4mn9u_c0(editorContext, node));
    editorCell.addEditorCell(this.createConstant_u4mn9u_d0(editorContext, node));
    return editorCell;
  }

  private EditorCell createConstant_u4mn9u_a0(final EditorContext editorContext, final SNode node) {
    // The "l10n" prefix has no stylesheet applied, unlike the parentheses that follow it.
    EditorCell_Constant editorCell = new EditorCell_Constant(editorContext, node, "l10n");
    editorCell.setCellId("Constant_u4mn9u_a0");
    editorCell.setDefaultText("");
    return editorCell;
  }

  private EditorCell createConstant_u4mn9u_b0(final EditorContext editorContext, final SNode node) {
    EditorCell_Constant editorCell = new EditorCell_Constant(editorContext, node, "(");
    editorCell.setCellId("Constant_u4mn9u_b0");
    // Both parentheses take their look from BaseLanguageStyle_StyleSheet instead of styles set
    // here.
    BaseLanguageStyle_StyleSheet.getLeftParenAfterName(editorCell).apply(editorCell);
    editorCell.setDefaultText("");
    return editorCell;
  }

  private EditorCell createConstant_u4mn9u_d0(final EditorContext editorContext, final SNode node) {
    EditorCell_Constant editorCell = new EditorCell_Constant(editorContext, node, ")");
    editorCell.setCellId("Constant_u4mn9u_d0");
    BaseLanguageStyle_StyleSheet.getRightParen(editorCell).apply(editorCell);
    editorCell.setDefaultText("");
    return editorCell;
  }

  /**
   * Builds the cell for the "text" reference. The RefCellCellProvider uses the auxiliary inline
   * provider to draw the target, so the row shows the referenced node's name and nothing stored on
   * this node itself.
   */
  private EditorCell createRefCell_u4mn9u_c0(final EditorContext editorContext, final SNode node) {
    CellProviderWithRole cellProvider = new RefCellCellProvider(node, editorContext);
    cellProvider.setRole("text");
    // Placeholder used for the reference when it has no target.
    cellProvider.setNoTargetText("<no text>");
    // A new inline provider is created for each call. It has no node at construction and reads its
    // node later through getSNode().
    cellProvider.setAuxiliaryCellProvider(new ReusableMessageReferenceExpression_Editor._Inline_u4mn9u_a2a());
    EditorCell editorCell = cellProvider.createEditorCell(editorContext);
    // Substitute info is attached here on the outer reference cell, and again on the inner name
    // cell.
    editorCell.setSubstituteInfo(cellProvider.createDefaultSubstituteInfo());
    SNode attributeConcept = cellProvider.getRoleAttribute();
    Class attributeKind = cellProvider.getRoleAttributeClass();
    // If the "text" role carries an attribute concept, the editor manager wraps the reference cell
    // and that wrapper is returned. Otherwise the bare cell is returned.
    if(attributeConcept != null) {
      IOperationContext opContext = editorContext.getOperationContext();
      EditorManager manager = EditorManager.getInstanceFromContext(opContext);
      return manager.createRoleAttributeCell(editorContext, attributeConcept, attributeKind, editorCell);
    } else {
      return editorCell;
    }
  }

  /**
   * Draws the target of the "text" reference. Because the constructor binds no node, the
   * single-argument createEditorCell depends on getSNode(), so a node must be set on this provider
   * before it is asked for a cell.
   */
  public static class _Inline_u4mn9u_a2a extends InlineCellProvider {
    public _Inline_u4mn9u_a2a() {
    }

    @Override
    public EditorCell createEditorCell(EditorContext editorContext) {
      return this.createEditorCell(editorContext, this.getSNode());
    }

    public EditorCell createEditorCell(EditorContext editorContext, final SNode node) {
      return this.createProperty_u4mn9u_a0c0(editorContext, node);
    }

    /**
     * The node here is the one the inline provider was given, which is the reference target and
     * not the outer node.
     */
    private EditorCell createProperty_u4mn9u_a0c0(final EditorContext editorContext, final SNode node) {
      CellProviderWithRole cellProvider = new PropertyCellProvider(node, editorContext);
      cellProvider.setRole("name");
      cellProvider.setNoTargetText("<no name>");
      // Read-only because the name belongs to the referenced node. It can be seen through this
      // reference but not changed.
      cellProvider.setReadOnly(true);
      EditorCell editorCell = cellProvider.createEditorCell(editorContext);
      editorCell.setCellId("property_name");
      BaseLanguageStyle_StyleSheet.getStringLiteral(editorCell).apply(editorCell);
      Style style = editorCell.getStyle();
      // FONT_STYLE is set after the string-literal stylesheet is applied, so this value is the
      // later of the two writes.
      style.set(StyleAttributes.FONT_STYLE, 2);
      editorCell.setSubstituteInfo(cellProvider.createDefaultSubstituteInfo());
      SNode attributeConcept = cellProvider.getRoleAttribute();
      Class attributeKind = cellProvider.getRoleAttributeClass();
      // The same attribute check as the outer cell, applied to the target's "name" role.
      if(attributeConcept != null) {
        IOperationContext opContext = editorContext.getOperationContext();
        EditorManager manager = EditorManager.getInstanceFromContext(opContext);
        return manager.createRoleAttributeCell(editorContext, attributeConcept, attributeKind, editorCell);
      } else {
        return editorCell;
      }
    }
  }
}
