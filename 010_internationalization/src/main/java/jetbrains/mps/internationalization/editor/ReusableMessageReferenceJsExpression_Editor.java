/*
 * Builds the editor view for a reusable message reference in JavaScript code as one horizontal
 * row: the keyword l10n, an opening parenthesis, a reference cell for the text link, and a closing
 * parenthesis. The reference cell does not draw its target itself; it hands that to a nested
 * inline provider, which shows the target's name read-only. The reference cell and the name cell
 * each pass through the same role-attribute check, so an attribute attached to either role wraps
 * that cell before it is returned.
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

public class ReusableMessageReferenceJsExpression_Editor extends DefaultNodeEditor {
  /**
   * Entry point the editor framework calls; the whole layout comes from the collection built
   * below.
   */
  public EditorCell createEditorCell(EditorContext editorContext, SNode node) {
    return this.createCollection_kbggem_a(editorContext, node);
  }

  /**
   * The order of the addEditorCell calls is the on-screen order, left to right, and each child
   * cell gets its own id string within this editor.
   */
  private EditorCell createCollection_kbggem_a(EditorContext editorContext, SNode node) {
    EditorCell_Collection editorCell = EditorCell_Collection.createHorizontal(editorContext, node);
    editorCell.setCellId("Collection_kbggem_a");
    editorCell.addEditorCell(this.createConstant_kbggem_a0(editorContext, node));
    editorCell.addEditorCell(this.createConstant_kbggem_b0(editorContext, node));
    editorCell.addEditorCell(this.createRefCell_kbggem_c0(editorContext, node));
    editorCell.addEditorCell(this.createConstant_kbggem_d0(editorContext, node));
    return editorCell;
  }

  private EditorCell createConstant_kbggem_a0(EditorContext editorContext, SNode node) {
    EditorCell_Constant editorCell = new EditorCell_Constant(editorContext, node, "l10n");
    editorCell.setCellId("Constant_kbggem_a0");
    editorCell.setDefaultText("");
    return editorCell;
  }

  private EditorCell createConstant_kbggem_b0(EditorContext editorContext, SNode node) {
    EditorCell_Constant editorCell = new EditorCell_Constant(editorContext, node, "(");
    editorCell.setCellId("Constant_kbggem_b0");
    // Applies the base-language style for a left parenthesis that follows a name, so this bracket
    // is styled like base-language brackets.
    BaseLanguageStyle_StyleSheet.getLeftParenAfterName(editorCell).apply(editorCell);
    editorCell.setDefaultText("");
    return editorCell;
  }

  private EditorCell createConstant_kbggem_d0(EditorContext editorContext, SNode node) {
    EditorCell_Constant editorCell = new EditorCell_Constant(editorContext, node, ")");
    editorCell.setCellId("Constant_kbggem_d0");
    BaseLanguageStyle_StyleSheet.getRightParen(editorCell).apply(editorCell);
    editorCell.setDefaultText("");
    return editorCell;
  }

  private EditorCell createRefCell_kbggem_c0(EditorContext editorContext, SNode node) {
    // Reference cell for the text link; the no-target text is the placeholder shown while the link
    // is unset, and the auxiliary provider decides how a set target is drawn.
    CellProviderWithRole cellProvider = new RefCellCellProvider(node, editorContext);
    cellProvider.setRole("text");
    cellProvider.setNoTargetText("<no text>");
    cellProvider.setAuxiliaryCellProvider(new ReusableMessageReferenceJsExpression_Editor._Inline_kbggem_a2a());
    EditorCell editorCell = cellProvider.createEditorCell(editorContext);
    // Attaches the provider's default substitute info, which is what the cell offers when its
    // content is replaced.
    editorCell.setSubstituteInfo(cellProvider.createDefaultSubstituteInfo());
    SNode attributeConcept = cellProvider.getRoleAttribute();
    Class attributeKind = cellProvider.getRoleAttributeClass();
    // When the role carries an attribute, the editor manager builds a cell that wraps editorCell
    // and that wrapper is returned instead; otherwise the plain cell is returned.
    if (attributeConcept != null) {
      IOperationContext opContext = editorContext.getOperationContext();
      EditorManager manager = EditorManager.getInstanceFromContext(opContext);
      return manager.createRoleAttributeCell(editorContext, attributeConcept, attributeKind, editorCell);
    } else {
      return editorCell;
    }
  }

  /**
   * Inline provider that draws the target of the text reference; the no-argument overload works on
   * the provider's own node taken from getSNode.
   */
  public static class _Inline_kbggem_a2a extends InlineCellProvider {
    public EditorCell createEditorCell(EditorContext editorContext) {
      return this.createEditorCell(editorContext, this.getSNode());
    }

    public EditorCell createEditorCell(EditorContext editorContext, SNode node) {
      return this.createProperty_kbggem_a0c0(editorContext, node);
    }

    private EditorCell createProperty_kbggem_a0c0(EditorContext editorContext, SNode node) {
      CellProviderWithRole cellProvider = new PropertyCellProvider(node, editorContext);
      cellProvider.setRole("name");
      cellProvider.setNoTargetText("<no name>");
      // Read-only, so the name can be seen but not edited through this reference.
      cellProvider.setReadOnly(true);
      EditorCell editorCell = cellProvider.createEditorCell(editorContext);
      editorCell.setCellId("property_name");
      BaseLanguageStyle_StyleSheet.getStringLiteral(editorCell).apply(editorCell);
      // The style is changed after the string-literal style has been applied, so the font style
      // set here replaces any font style that sheet gave.
      Style style = editorCell.getStyle();
      style.set(StyleAttributes.FONT_STYLE, 2);
      editorCell.setSubstituteInfo(cellProvider.createDefaultSubstituteInfo());
      SNode attributeConcept = cellProvider.getRoleAttribute();
      Class attributeKind = cellProvider.getRoleAttributeClass();
      // Same role-attribute wrapping as the outer reference cell.
      if (attributeConcept != null) {
        IOperationContext opContext = editorContext.getOperationContext();
        EditorManager manager = EditorManager.getInstanceFromContext(opContext);
        return manager.createRoleAttributeCell(editorContext, attributeConcept, attributeKind, editorCell);
      } else {
        return editorCell;
      }
    }
  }
}
