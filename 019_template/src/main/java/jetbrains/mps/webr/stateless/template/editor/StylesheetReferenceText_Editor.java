/*
 * Builds the editor cells for a node that refers to a stylesheet through its "stylesheet" link.
 * The collection always starts with the reference cell. That cell uses the CSS class-name style,
 * draws the target through the nested inline provider, and shows "<no stylesheet>" when the link
 * is unset. Only when a target exists does a comment-styled suffix follow, reading "(", the long
 * name of the model holding the stylesheet, and ")". Both parts read the "stylesheet" link each
 * time cells are built, so the model name always matches the current target.
 */
package jetbrains.mps.webr.stateless.template.editor;

import jetbrains.mps.baseLanguage.editor.BaseLanguageStyle_StyleSheet;
import jetbrains.mps.lang.editor.cellProviders.RefCellCellProvider;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SLinkOperations;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SNodeOperations;
import jetbrains.mps.nodeEditor.CellActionType;
import jetbrains.mps.nodeEditor.DefaultNodeEditor;
import jetbrains.mps.nodeEditor.EditorContext;
import jetbrains.mps.nodeEditor.EditorManager;
import jetbrains.mps.nodeEditor.InlineCellProvider;
import jetbrains.mps.nodeEditor.cellActions.CellAction_Empty;
import jetbrains.mps.nodeEditor.cellProviders.CellProviderWithRole;
import jetbrains.mps.nodeEditor.cells.EditorCell;
import jetbrains.mps.nodeEditor.cells.EditorCell_Collection;
import jetbrains.mps.nodeEditor.cells.EditorCell_Constant;
import jetbrains.mps.nodeEditor.cells.EditorCell_Property;
import jetbrains.mps.nodeEditor.cells.EditorCell_RefPresentation;
import jetbrains.mps.nodeEditor.cells.ModelAccessor;
import jetbrains.mps.nodeEditor.style.Style;
import jetbrains.mps.nodeEditor.style.StyleAttributes;
import jetbrains.mps.smodel.IOperationContext;
import jetbrains.mps.smodel.IScope;
import jetbrains.mps.smodel.SNode;
import jetbrains.mps.util.EqualUtil;
import jetbrains.mps.webr.css.editor.CSSStylesheet_StyleSheet;

public class StylesheetReferenceText_Editor extends DefaultNodeEditor {

  /**
   * Entry point for each node shown with this editor; it returns the single top-level collection.
   */
  public EditorCell createEditorCell(EditorContext editorContext, SNode node) {
    return this.createCollection_3u8vm9_a(editorContext, node);
  }

  private EditorCell createCollection_3u8vm9_a(EditorContext editorContext, SNode node) {
    // Indent-layout collection; the reference cell always comes first, and the model suffix may
    // follow it.
    EditorCell_Collection editorCell = EditorCell_Collection.createIndent2(editorContext, node);
    editorCell.setCellId("Collection_3u8vm9_a");
    editorCell.addEditorCell(this.createRefCell_3u8vm9_a0(editorContext, node));
    // The suffix is only built when a stylesheet is set, because its text is read from the
    // target's model.
    if (this.renderingCondition_3u8vm9_a1a(node, editorContext, editorContext.getOperationContext().getScope())) {
      editorCell.addEditorCell(this.createCollection_3u8vm9_b0(editorContext, node));
    }
    return editorCell;
  }

  private EditorCell createCollection_3u8vm9_b0(final EditorContext editorContext, final SNode node) {
    EditorCell_Collection editorCell = EditorCell_Collection.createIndent2(editorContext, node);
    editorCell.setCellId("Collection_3u8vm9_b0");
    // Comment style first, then overrides: the suffix is made unselectable and its font style is
    // forced to 0 after the comment style has been applied.
    BaseLanguageStyle_StyleSheet.getComment(editorCell).apply(editorCell);
    Style style = editorCell.getStyle();
    style.set(StyleAttributes.SELECTABLE, false);
    style.set(StyleAttributes.FONT_STYLE, 0);
    editorCell.addEditorCell(this.createConstant_3u8vm9_a1a(editorContext, node));
    editorCell.addEditorCell(this.createReadOnlyModelAccessor_3u8vm9_b1a(editorContext, node));
    editorCell.addEditorCell(this.createConstant_3u8vm9_c1a(editorContext, node));
    return editorCell;
  }

  private EditorCell createConstant_3u8vm9_a1a(EditorContext editorContext, SNode node) {
    EditorCell_Constant editorCell = new EditorCell_Constant(editorContext, node, "(");
    editorCell.setCellId("Constant_3u8vm9_a1a");
    BaseLanguageStyle_StyleSheet.getLeftParen(editorCell).apply(editorCell);
    // The default text is empty, but the cell always shows "(".
    editorCell.setDefaultText("");
    return editorCell;
  }

  private EditorCell createConstant_3u8vm9_c1a(EditorContext editorContext, SNode node) {
    EditorCell_Constant editorCell = new EditorCell_Constant(editorContext, node, ")");
    editorCell.setCellId("Constant_3u8vm9_c1a");
    BaseLanguageStyle_StyleSheet.getRightParen(editorCell).apply(editorCell);
    // Same pattern as the opening parenthesis: the constant ")" closes the model name.
    editorCell.setDefaultText("");
    return editorCell;
  }

  private EditorCell createReadOnlyModelAccessor_3u8vm9_b1a(final EditorContext editorContext, final SNode node) {
    // Read-only property cell; getText recomputes the referenced stylesheet's model long name on
    // every call, so a stylesheet in a model named "x.y" shows as "x.y".
    EditorCell_Property editorCell = EditorCell_Property.create(editorContext, new ModelAccessor() {

      public String getText() {
        return SNodeOperations.getModel(SLinkOperations.getTarget(node, "stylesheet", false)).getLongName();
      }

      // Edits are discarded because the displayed name comes only from the referenced model.
      public void setText(String text) {
      }

      public boolean isValidText(String text) {
        // Accepts only text equal to the current name, which blocks typed changes.
        return EqualUtil.equals(text, getText());
      }
    }, node);
    // Delete does nothing on this cell, so the user cannot clear the reference from the model
    // name.
    editorCell.setAction(CellActionType.DELETE, new CellAction_Empty());
    editorCell.setCellId("ReadOnlyModelAccessor_3u8vm9_b1a");
    return editorCell;
  }

  private EditorCell createRefCell_3u8vm9_a0(EditorContext editorContext, SNode node) {
    // The provider builds the cell for the "stylesheet" reference, and the inline provider draws a
    // set target.
    CellProviderWithRole provider = new RefCellCellProvider(node, editorContext);
    provider.setRole("stylesheet");
    provider.setNoTargetText("<no stylesheet>");
    provider.setAuxiliaryCellProvider(new StylesheetReferenceText_Editor._Inline_3u8vm9_a0a());
    EditorCell editorCell = provider.createEditorCell(editorContext);
    // The CSS class-name style is applied before the font style is set, so the value 1 overrides
    // whatever that style set for the font.
    CSSStylesheet_StyleSheet.getCSSClassName(editorCell).apply(editorCell);
    Style style = editorCell.getStyle();
    style.set(StyleAttributes.FONT_STYLE, 1);
    // Substitute info enables completion for choosing a different stylesheet.
    editorCell.setSubstituteInfo(provider.createDefaultSubstituteInfo());
    SNode attributeConcept = provider.getRoleAttribute();
    Class attributeKind = provider.getRoleAttributeClass();
    // If the role has an attribute, the EditorManager wraps the styled reference cell, and the
    // wrapper is returned instead of the plain cell.
    if (attributeConcept != null) {
      IOperationContext opContext = editorContext.getOperationContext();
      EditorManager manager = EditorManager.getInstanceFromContext(opContext);
      return manager.createRoleAttributeCell(editorContext, attributeConcept, attributeKind, editorCell);
    }
    return editorCell;
  }

  private static boolean renderingCondition_3u8vm9_a1a(SNode node, EditorContext editorContext, IScope scope) {
    // True exactly when "stylesheet" points to a node; this guards the suffix built in
    // createCollection_3u8vm9_a.
    return SLinkOperations.getTarget(node, "stylesheet", false) != null;
  }

  /**
   * Renders the referenced stylesheet inside the reference cell from the reference node and link
   * declaration inherited from InlineCellProvider.
   */
  public static class _Inline_3u8vm9_a0a extends InlineCellProvider {

    public EditorCell createEditorCell(EditorContext editorContext) {
      // Delegates to the two-argument form with the node held by the provider.
      return createEditorCell(editorContext, getSNode());
    }

    public EditorCell createEditorCell(EditorContext editorContext, SNode node) {
      return this.createReferencePresentation_3u8vm9_a0a0(editorContext, node);
    }

    private EditorCell createReferencePresentation_3u8vm9_a0a0(EditorContext editorContext, SNode node) {
      // The presentation cell is built from the provider's reference node and link declaration,
      // not from the editor's own node.
      EditorCell_Property editorCell = EditorCell_RefPresentation.create(editorContext, node, this.getRefNode(), this.getLinkDeclaration());
      editorCell.setCellId("ReferencePresentation_3u8vm9_a0a0");
      return editorCell;
    }
  }
}
