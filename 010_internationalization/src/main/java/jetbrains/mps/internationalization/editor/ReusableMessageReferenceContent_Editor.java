/*
 * Shows a node as l10n(name). The row holds the plain text "l10n", a styled "(", a cell for the
 * node's "text" reference, and a styled ")". The reference cell does not show this node's own
 * data. It passes drawing to the nested inline provider, which shows the target's "name" property
 * as read-only, string-literal-styled text. Both levels check for an attribute concept and let the
 * editor manager wrap the cell if there is one. No inspector view is defined here, so the
 * inherited one applies.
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

public class ReusableMessageReferenceContent_Editor extends DefaultNodeEditor {
  public ReusableMessageReferenceContent_Editor() {
  }

  public EditorCell createEditorCell(EditorContext editorContext, final SNode node) {
    return this.createCollection_bwubkh_a(editorContext, node);
  }

  /**
   * The order of the addEditorCell calls sets the on-screen order, so the reference cell must be
   * added between the two parentheses.
   */
  private EditorCell createCollection_bwubkh_a(final EditorContext editorContext, final SNode node) {
    EditorCell_Collection editorCell = EditorCell_Collection.createHorizontal(editorContext, node);
    editorCell.setCellId("Collection_bwubkh_a");
    editorCell.addEditorCell(this.createConstant_bwubkh_a0(editorContext, node));
    editorCell.addEditorCell(this.createConstant_bwubkh_b0(editorContext, node));
    editorCell.addEditorCell(this.createRefCell_bwubkh_c0(editorContext, node));
    editorCell.addEditorCell(this.createConstant_bwubkh_d0(editorContext, node));
    return editorCell;
  }

  private EditorCell createConstant_bwubkh_a0(final EditorContext editorContext, final SNode node) {
    // The "l10n" prefix gets no stylesheet. Only the parentheses around the reference are styled.
    EditorCell_Constant editorCell = new EditorCell_Constant(editorContext, node, "l10n");
    editorCell.setCellId("Constant_bwubkh_a0");
    editorCell.setDefaultText("");
    return editorCell;
  }

  private EditorCell createConstant_bwubkh_b0(final EditorContext editorContext, final SNode node) {
    EditorCell_Constant editorCell = new EditorCell_Constant(editorContext, node, "(");
    editorCell.setCellId("Constant_bwubkh_b0");
    // Both parentheses take their look from BaseLanguageStyle_StyleSheet: left-paren-after-name
    // here, and right-paren for the closing one.
    BaseLanguageStyle_StyleSheet.getLeftParenAfterName(editorCell).apply(editorCell);
    editorCell.setDefaultText("");
    return editorCell;
  }

  private EditorCell createConstant_bwubkh_d0(final EditorContext editorContext, final SNode node) {
    EditorCell_Constant editorCell = new EditorCell_Constant(editorContext, node, ")");
    editorCell.setCellId("Constant_bwubkh_d0");
    BaseLanguageStyle_StyleSheet.getRightParen(editorCell).apply(editorCell);
    editorCell.setDefaultText("");
    return editorCell;
  }

  /**
   * Builds the cell for the "text" reference with a RefCellCellProvider. The auxiliary inline
   * provider set below draws what this cell shows, so the visible text comes from the referenced
   * node, not from this node.
   */
  private EditorCell createRefCell_bwubkh_c0(final EditorContext editorContext, final SNode node) {
    CellProviderWithRole cellProvider = new RefCellCellProvider(node, editorContext);
    cellProvider.setRole("text");
    // Placeholder that stands in for the reference when it has no target.
    cellProvider.setNoTargetText("<no text>");
    // A new inline provider is created for each cell. It takes no node in its constructor and
    // later reads one through getSNode().
    cellProvider.setAuxiliaryCellProvider(new ReusableMessageReferenceContent_Editor._Inline_bwubkh_a2a());
    EditorCell editorCell = cellProvider.createEditorCell(editorContext);
    // Substitute info is attached to this outer reference cell as well as to the inner name cell.
    editorCell.setSubstituteInfo(cellProvider.createDefaultSubstituteInfo());
    SNode attributeConcept = cellProvider.getRoleAttribute();
    Class attributeKind = cellProvider.getRoleAttributeClass();
    // If the "text" role carries an attribute concept, the editor manager returns a cell wrapping
    // the reference cell. Otherwise the bare reference cell is returned.
    if(attributeConcept != null) {
      IOperationContext opContext = editorContext.getOperationContext();
      EditorManager manager = EditorManager.getInstanceFromContext(opContext);
      return manager.createRoleAttributeCell(editorContext, attributeConcept, attributeKind, editorCell);
    } else {
      return editorCell;
    }
  }

  /**
   * Draws the target of the "text" reference as its name. The no-argument constructor binds no
   * node, and the single-argument createEditorCell relies on getSNode(). The node must therefore
   * be set on this provider before a cell is requested from it.
   */
  public static class _Inline_bwubkh_a2a extends InlineCellProvider {
    public _Inline_bwubkh_a2a() {
    }

    @Override
    public EditorCell createEditorCell(EditorContext editorContext) {
      return this.createEditorCell(editorContext, this.getSNode());
    }

    public EditorCell createEditorCell(EditorContext editorContext, final SNode node) {
      return this.createProperty_bwubkh_a0c0(editorContext, node);
    }

    /**
     * Builds the name cell for whatever node the inline provider was given, which is the reference
     * target rather than the outer node.
     */
    private EditorCell createProperty_bwubkh_a0c0(final EditorContext editorContext, final SNode node) {
      CellProviderWithRole cellProvider = new PropertyCellProvider(node, editorContext);
      cellProvider.setRole("name");
      cellProvider.setNoTargetText("<no name>");
      // Marked read-only: the name belongs to the referenced node, so this cell shows it but
      // cannot edit it.
      cellProvider.setReadOnly(true);
      EditorCell editorCell = cellProvider.createEditorCell(editorContext);
      editorCell.setCellId("property_name");
      BaseLanguageStyle_StyleSheet.getStringLiteral(editorCell).apply(editorCell);
      Style style = editorCell.getStyle();
      // The font style is set after the string-literal stylesheet is applied, so this is the last
      // value written to FONT_STYLE.
      style.set(StyleAttributes.FONT_STYLE, 2);
      editorCell.setSubstituteInfo(cellProvider.createDefaultSubstituteInfo());
      SNode attributeConcept = cellProvider.getRoleAttribute();
      Class attributeKind = cellProvider.getRoleAttributeClass();
      // The same attribute check as the outer reference cell, this time for the "name" role of the
      // target node.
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
