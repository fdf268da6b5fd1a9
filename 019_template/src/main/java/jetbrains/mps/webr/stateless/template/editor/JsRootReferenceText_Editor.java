/*
 * Builds the editor cells for a node that refers to another node through its "root" link. The
 * top-level collection always starts with the reference cell. That cell draws the target through
 * the nested inline provider, or shows "<no root>" when the link is unset. Only when a target
 * exists does the collection also get a comment-styled suffix reading "(", the long name of the
 * model that holds the target, and ")". Both parts read the same "root" link each time cells are
 * built, so the suffix always follows the current target.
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

public class JsRootReferenceText_Editor extends DefaultNodeEditor {

  /**
   * Entry point for each node shown with this editor; every other cell of this editor ends up
   * below the collection returned here.
   */
  public EditorCell createEditorCell(EditorContext editorContext, SNode node) {
    return this.createCollection_glci33_a(editorContext, node);
  }

  private EditorCell createCollection_glci33_a(EditorContext editorContext, SNode node) {
    // Indent-layout collection whose child order is the display order: first the reference, then
    // the optional model suffix.
    EditorCell_Collection editorCell = EditorCell_Collection.createIndent2(editorContext, node);
    editorCell.setCellId("Collection_glci33_a");
    editorCell.addEditorCell(this.createRefCell_glci33_a0(editorContext, node));
    // The suffix is added only when "root" has a target, because its accessor reads that target's
    // model and an empty reference gives it nothing to read.
    if (this.renderingCondition_glci33_a1a(node, editorContext, editorContext.getOperationContext().getScope())) {
      editorCell.addEditorCell(this.createCollection_glci33_b0(editorContext, node));
    }
    return editorCell;
  }

  private EditorCell createCollection_glci33_b0(final EditorContext editorContext, final SNode node) {
    EditorCell_Collection editorCell = EditorCell_Collection.createIndent2(editorContext, node);
    editorCell.setCellId("Collection_glci33_b0");
    // The comment style is applied first so that the two settings below override it: the suffix
    // cannot be selected, and its font style is forced to 0 whatever the comment style set.
    BaseLanguageStyle_StyleSheet.getComment(editorCell).apply(editorCell);
    Style style = editorCell.getStyle();
    style.set(StyleAttributes.SELECTABLE, false);
    style.set(StyleAttributes.FONT_STYLE, 0);
    editorCell.addEditorCell(this.createConstant_glci33_a1a(editorContext, node));
    editorCell.addEditorCell(this.createReadOnlyModelAccessor_glci33_b1a(editorContext, node));
    editorCell.addEditorCell(this.createConstant_glci33_c1a(editorContext, node));
    return editorCell;
  }

  private EditorCell createConstant_glci33_a1a(EditorContext editorContext, SNode node) {
    EditorCell_Constant editorCell = new EditorCell_Constant(editorContext, node, "(");
    editorCell.setCellId("Constant_glci33_a1a");
    BaseLanguageStyle_StyleSheet.getLeftParen(editorCell).apply(editorCell);
    // The default text is empty, but the cell always shows the constant "(" given above.
    editorCell.setDefaultText("");
    return editorCell;
  }

  private EditorCell createConstant_glci33_c1a(EditorContext editorContext, SNode node) {
    EditorCell_Constant editorCell = new EditorCell_Constant(editorContext, node, ")");
    editorCell.setCellId("Constant_glci33_c1a");
    BaseLanguageStyle_StyleSheet.getRightParen(editorCell).apply(editorCell);
    editorCell.setDefaultText("");
    return editorCell;
  }

  private EditorCell createReadOnlyModelAccessor_glci33_b1a(final EditorContext editorContext, final SNode node) {
    // Read-only property cell whose anonymous accessor recomputes its text on every getText call;
    // for a target in a model whose long name is "a.b", the cell shows "a.b".
    EditorCell_Property editorCell = EditorCell_Property.create(editorContext, new ModelAccessor() {

      public String getText() {
        return SNodeOperations.getModel(SLinkOperations.getTarget(node, "root", false)).getLongName();
      }

      // Typed edits are dropped: the text comes only from the referenced model, so nothing is
      // written back to the node.
      public void setText(String text) {
      }

      public boolean isValidText(String text) {
        // Only text equal to the current model name counts as valid, so any change the user types
        // is rejected.
        return EqualUtil.equals(text, getText());
      }
    }, node);
    // Delete is mapped to an empty action, so pressing delete on the model name leaves the node
    // unchanged.
    editorCell.setAction(CellActionType.DELETE, new CellAction_Empty());
    editorCell.setCellId("ReadOnlyModelAccessor_glci33_b1a");
    return editorCell;
  }

  private EditorCell createRefCell_glci33_a0(EditorContext editorContext, SNode node) {
    // The provider builds the cell for the "root" reference, and the auxiliary inline provider
    // decides how a set target is drawn.
    CellProviderWithRole provider = new RefCellCellProvider(node, editorContext);
    provider.setRole("root");
    provider.setNoTargetText("<no root>");
    provider.setAuxiliaryCellProvider(new JsRootReferenceText_Editor._Inline_glci33_a0a());
    EditorCell editorCell = provider.createEditorCell(editorContext);
    // Substitute info lets completion pick a new target for the reference from this cell.
    editorCell.setSubstituteInfo(provider.createDefaultSubstituteInfo());
    SNode attributeConcept = provider.getRoleAttribute();
    Class attributeKind = provider.getRoleAttributeClass();
    // When the role carries an attribute, the EditorManager wraps the reference cell, and that
    // wrapper is returned in place of the plain cell.
    if (attributeConcept != null) {
      IOperationContext opContext = editorContext.getOperationContext();
      EditorManager manager = EditorManager.getInstanceFromContext(opContext);
      return manager.createRoleAttributeCell(editorContext, attributeConcept, attributeKind, editorCell);
    }
    return editorCell;
  }

  private static boolean renderingCondition_glci33_a1a(SNode node, EditorContext editorContext, IScope scope) {
    // True exactly when the "root" reference has a target node; createCollection_glci33_a uses
    // this to decide whether to add the suffix.
    return SLinkOperations.getTarget(node, "root", false) != null;
  }

  /**
   * Draws the referenced target inside the reference cell, using the reference node and link
   * declaration it inherits from InlineCellProvider.
   */
  public static class _Inline_glci33_a0a extends InlineCellProvider {

    public EditorCell createEditorCell(EditorContext editorContext) {
      // The one-argument form renders the node held by the provider, as returned by getSNode.
      return createEditorCell(editorContext, getSNode());
    }

    public EditorCell createEditorCell(EditorContext editorContext, SNode node) {
      return this.createReferencePresentation_glci33_a0a0(editorContext, node);
    }

    private EditorCell createReferencePresentation_glci33_a0a0(EditorContext editorContext, SNode node) {
      EditorCell_Property editorCell = EditorCell_RefPresentation.create(editorContext, node, this.getRefNode(), this.getLinkDeclaration());
      editorCell.setCellId("ReferencePresentation_glci33_a0a0");
      return editorCell;
    }
  }
}
