/*
 * Builds the projection editor for a compact element node and chooses between three layouts from
 * the node's state. An "isEmpty" flag of true gives a single row with the element declaration and
 * its attribute list and no content. Otherwise the "contentList" child decides: a horizontal list
 * gives a layout marked "hor" with the content inline, and any other list gives one marked "vert"
 * with attributes on a new line and indented content. All three layouts reuse cell providers from
 * the XML editor for the declaration and attributes. Each builder method makes one cell with a
 * fixed cell id.
 */
package jetbrains.mps.webr.stateless.template.editor;

import jetbrains.mps.lang.editor.cellProviders.RefNodeCellProvider;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SLinkOperations;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SPropertyOperations;
import jetbrains.mps.nodeEditor.AbstractCellProvider;
import jetbrains.mps.nodeEditor.DefaultNodeEditor;
import jetbrains.mps.nodeEditor.EditorContext;
import jetbrains.mps.nodeEditor.EditorManager;
import jetbrains.mps.nodeEditor.FocusPolicy;
import jetbrains.mps.nodeEditor.cellProviders.CellProviderWithRole;
import jetbrains.mps.nodeEditor.cells.EditorCell;
import jetbrains.mps.nodeEditor.cells.EditorCell_Collection;
import jetbrains.mps.nodeEditor.cells.EditorCell_Constant;
import jetbrains.mps.nodeEditor.style.Style;
import jetbrains.mps.nodeEditor.style.StyleAttributes;
import jetbrains.mps.smodel.IOperationContext;
import jetbrains.mps.smodel.IScope;
import jetbrains.mps.smodel.SNode;
import jetbrains.mps.xml.behavior.ContentList_Behavior;
import jetbrains.mps.xml.editor.BaseElement_attributeList;
import jetbrains.mps.xml.editor.Element_elementDeclaration;

public class CompactElement_Editor extends DefaultNodeEditor {
  public CompactElement_Editor() {
  }

  /**
   * Entry point: the whole editor is the outer alternation, which is rebuilt from the node's
   * current properties each time it is called.
   */
  public EditorCell createEditorCell(EditorContext editorContext, final SNode node) {
    return this.createAlternation_hvb49_a(editorContext, node);
  }

  /**
   * The outer choice is checked first, so an empty element never reaches the horizontal test and
   * never has its contentList read here.
   */
  private EditorCell createAlternation_hvb49_a(EditorContext editorContext, final SNode node) {
    boolean alternationCondition = true;
    alternationCondition = this.renderingCondition_hvb49_a0(node, editorContext, editorContext.getOperationContext().getScope());
    EditorCell editorCell = null;
    if (alternationCondition) {
      editorCell = this.createCollection_hvb49_a0(editorContext, node);
    } else {
      editorCell = this.createAlternation_hvb49_a0(editorContext, node);
    }
    return editorCell;
  }

  /**
   * Reached only for non-empty elements; a horizontal contentList picks the compact "hor" layout,
   * anything else the "vert" layout.
   */
  private EditorCell createAlternation_hvb49_a0(EditorContext editorContext, final SNode node) {
    boolean alternationCondition = true;
    alternationCondition = this.renderingCondition_hvb49_a0a(node, editorContext, editorContext.getOperationContext().getScope());
    EditorCell editorCell = null;
    if (alternationCondition) {
      editorCell = this.createCollection_hvb49_a0a_0(editorContext, node);
    } else {
      editorCell = this.createCollection_hvb49_a0a(editorContext, node);
    }
    return editorCell;
  }

  /**
   * Vertical layout: declaration, attribute list (forced onto a new line), the "vert" marker
   * constant, then the indented contentList child.
   */
  private EditorCell createCollection_hvb49_a0a(EditorContext editorContext, final SNode node) {
    EditorCell_Collection editorCell = EditorCell_Collection.createIndent2(editorContext, node);
    editorCell.setCellId("Collection_hvb49_a0a");
    editorCell.addEditorCell(this.createComponent_hvb49_a0a0(editorContext, node));
    editorCell.addEditorCell(this.createComponent_hvb49_b0a0(editorContext, node));
    editorCell.addEditorCell(this.createConstant_hvb49_c0a0(editorContext, node));
    editorCell.addEditorCell(this.createRefNode_hvb49_d0a0(editorContext, node));
    return editorCell;
  }

  /**
   * Horizontal layout: the same four cells as the vertical one but without the new-line and indent
   * styles, so everything can flow on one line in the indent layout.
   */
  private EditorCell createCollection_hvb49_a0a_0(EditorContext editorContext, final SNode node) {
    EditorCell_Collection editorCell = EditorCell_Collection.createIndent2(editorContext, node);
    editorCell.setCellId("Collection_hvb49_a0a_0");
    editorCell.addEditorCell(this.createComponent_hvb49_a0a0_0(editorContext, node));
    editorCell.addEditorCell(this.createComponent_hvb49_b0a0_0(editorContext, node));
    editorCell.addEditorCell(this.createConstant_hvb49_c0a0_0(editorContext, node));
    editorCell.addEditorCell(this.createRefNode_hvb49_d0a0_0(editorContext, node));
    return editorCell;
  }

  /**
   * Layout for empty elements: only the declaration and the attributes, with no content child
   * cell.
   */
  private EditorCell createCollection_hvb49_a0(EditorContext editorContext, final SNode node) {
    EditorCell_Collection editorCell = EditorCell_Collection.createIndent2(editorContext, node);
    editorCell.setCellId("Collection_hvb49_a0");
    editorCell.addEditorCell(this.createComponent_hvb49_a0a(editorContext, node));
    editorCell.addEditorCell(this.createComponent_hvb49_b0a(editorContext, node));
    return editorCell;
  }

  private EditorCell createComponent_hvb49_a0a0(EditorContext editorContext, final SNode node) {
    AbstractCellProvider provider = new Element_elementDeclaration(node);
    EditorCell editorCell = provider.createEditorCell(editorContext);
    return editorCell;
  }

  /**
   * Used only by the vertical layout; the new-line style makes the attribute list start on its own
   * line.
   */
  private EditorCell createComponent_hvb49_b0a0(EditorContext editorContext, final SNode node) {
    AbstractCellProvider provider = new BaseElement_attributeList(node);
    EditorCell editorCell = provider.createEditorCell(editorContext);
    Style style = editorCell.getStyle();
    style.set(StyleAttributes.INDENT_LAYOUT_NEW_LINE, true);
    return editorCell;
  }

  private EditorCell createComponent_hvb49_a0a0_0(EditorContext editorContext, final SNode node) {
    AbstractCellProvider provider = new Element_elementDeclaration(node);
    EditorCell editorCell = provider.createEditorCell(editorContext);
    return editorCell;
  }

  /**
   * Horizontal variant: no style is added, so the attribute list continues on the declaration's
   * line.
   */
  private EditorCell createComponent_hvb49_b0a0_0(EditorContext editorContext, final SNode node) {
    AbstractCellProvider provider = new BaseElement_attributeList(node);
    EditorCell editorCell = provider.createEditorCell(editorContext);
    return editorCell;
  }

  private EditorCell createComponent_hvb49_a0a(EditorContext editorContext, final SNode node) {
    AbstractCellProvider provider = new Element_elementDeclaration(node);
    EditorCell editorCell = provider.createEditorCell(editorContext);
    return editorCell;
  }

  /**
   * Empty-element variant, also without extra style.
   */
  private EditorCell createComponent_hvb49_b0a(EditorContext editorContext, final SNode node) {
    AbstractCellProvider provider = new BaseElement_attributeList(node);
    EditorCell editorCell = provider.createEditorCell(editorContext);
    return editorCell;
  }

  /**
   * Marker cell showing "vert"; its default text is set to an empty string.
   */
  private EditorCell createConstant_hvb49_c0a0(EditorContext editorContext, final SNode node) {
    EditorCell_Constant editorCell = new EditorCell_Constant(editorContext, node, "vert");
    editorCell.setCellId("Constant_hvb49_c0a0");
    editorCell.setDefaultText("");
    return editorCell;
  }

  /**
   * Marker cell showing "hor"; it mirrors the vertical marker apart from its text and cell id.
   */
  private EditorCell createConstant_hvb49_c0a0_0(EditorContext editorContext, final SNode node) {
    EditorCell_Constant editorCell = new EditorCell_Constant(editorContext, node, "hor");
    editorCell.setCellId("Constant_hvb49_c0a0_0");
    editorCell.setDefaultText("");
    return editorCell;
  }

  /**
   * Cell for the "contentList" child; "<no contentList>" is shown when the child is missing, and
   * completion uses the provider's default substitute info.
   */
  private EditorCell createRefNode_hvb49_d0a0(EditorContext editorContext, final SNode node) {
    CellProviderWithRole provider = new RefNodeCellProvider(node, editorContext);
    provider.setRole("contentList");
    provider.setNoTargetText("<no contentList>");
    EditorCell editorCell = provider.createEditorCell(editorContext);
    Style style = editorCell.getStyle();
    // Indenting the content is what sets the vertical layout apart from the horizontal one,
    // together with the attribute new line.
    style.set(StyleAttributes.INDENT_LAYOUT_INDENT, true);
    // Focus entering this cell moves to the first editable cell inside the child.
    editorCell.setFocusPolicy(FocusPolicy.FIRST_EDITABLE_CELL);
    editorCell.setSubstituteInfo(provider.createDefaultSubstituteInfo());
    SNode attributeConcept = provider.getRoleAttribute();
    Class attributeKind = provider.getRoleAttributeClass();
    // If the role carries an attribute, the editor manager wraps the cell and the wrapper is
    // returned in its place; otherwise the plain cell is returned.
    if (attributeConcept != null) {
      IOperationContext opContext = editorContext.getOperationContext();
      EditorManager manager = EditorManager.getInstanceFromContext(opContext);
      return manager.createRoleAttributeCell(editorContext, attributeConcept, attributeKind, editorCell);
    }
    return editorCell;
  }

  /**
   * Same as the vertical contentList cell but without the indent style, so the content stays on
   * the current line.
   */
  private EditorCell createRefNode_hvb49_d0a0_0(EditorContext editorContext, final SNode node) {
    CellProviderWithRole provider = new RefNodeCellProvider(node, editorContext);
    provider.setRole("contentList");
    provider.setNoTargetText("<no contentList>");
    EditorCell editorCell = provider.createEditorCell(editorContext);
    editorCell.setFocusPolicy(FocusPolicy.FIRST_EDITABLE_CELL);
    editorCell.setSubstituteInfo(provider.createDefaultSubstituteInfo());
    SNode attributeConcept = provider.getRoleAttribute();
    Class attributeKind = provider.getRoleAttributeClass();
    if (attributeConcept != null) {
      IOperationContext opContext = editorContext.getOperationContext();
      EditorManager manager = EditorManager.getInstanceFromContext(opContext);
      return manager.createRoleAttributeCell(editorContext, attributeConcept, attributeKind, editorCell);
    }
    return editorCell;
  }

  /**
   * Chooses the empty layout from the node's boolean "isEmpty" property.
   */
  private static boolean renderingCondition_hvb49_a0(final SNode node, final EditorContext editorContext, final IScope scope) {
    return SPropertyOperations.getBoolean(node, "isEmpty");
  }

  /**
   * Asks the contentList behavior whether the list is horizontal. The list is read here only after
   * the "isEmpty" check has failed.
   */
  private static boolean renderingCondition_hvb49_a0a(final SNode node, final EditorContext editorContext, final IScope scope) {
    return ContentList_Behavior.call_isHorizontal_1221256530294(SLinkOperations.getTarget(node, "contentList", true));
  }
}
