/*
 * Provides a reusable editor component that shows a template constructor call's arguments as a
 * parenthesized, comma-separated list. The whole "( args )" group is shown only when the node's
 * behavior reports at least one constructor call field. Otherwise the outer collection stays
 * empty. Inside the group, a list handler builds the "argument" children with delete, comma-insert
 * and completion actions, or an empty editable cell when there are none. Where focus lands depends
 * on the referenced template: with fields it goes to the argument list, and with none it goes to
 * the closing parenthesis.
 */
package jetbrains.mps.webr.stateless.template.editor;

import jetbrains.mps.baseLanguage.editor.BaseLanguageStyle_StyleSheet;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.lang.editor.cellProviders.RefNodeListHandler;
import jetbrains.mps.lang.editor.cellProviders.RefNodeListHandlerElementKeyMap;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SLinkOperations;
import jetbrains.mps.nodeEditor.AbstractCellProvider;
import jetbrains.mps.nodeEditor.CellActionType;
import jetbrains.mps.nodeEditor.EditorContext;
import jetbrains.mps.nodeEditor.FocusPolicy;
import jetbrains.mps.nodeEditor.cellActions.CellAction_DeleteNode;
import jetbrains.mps.nodeEditor.cellLayout.CellLayout_Indent;
import jetbrains.mps.nodeEditor.cellMenu.DefaultChildSubstituteInfo;
import jetbrains.mps.nodeEditor.cellMenu.DefaultReferenceSubstituteInfo;
import jetbrains.mps.nodeEditor.cellProviders.AbstractCellListHandler;
import jetbrains.mps.nodeEditor.cells.EditorCell;
import jetbrains.mps.nodeEditor.cells.EditorCell_Collection;
import jetbrains.mps.nodeEditor.cells.EditorCell_Constant;
import jetbrains.mps.nodeEditor.style.Style;
import jetbrains.mps.nodeEditor.style.StyleAttributes;
import jetbrains.mps.smodel.IScope;
import jetbrains.mps.smodel.SNode;
import jetbrains.mps.smodel.action.NodeFactoryManager;
import jetbrains.mps.webr.stateless.template.behavior.ITemplateDefaultConstructorCall_Behavior;

/**
 * Cell provider bound to the node given at construction; the one-argument createEditorCell renders
 * that node.
 */
public class ITemplateDefaultConstructorCall_component extends AbstractCellProvider {
  public ITemplateDefaultConstructorCall_component(SNode node) {
    super(node);
  }

  public EditorCell createEditorCell(EditorContext editorContext) {
    return this.createEditorCell(editorContext, this.getSNode());
  }

  public EditorCell createEditorCell(EditorContext editorContext, final SNode node) {
    return this.createCollection_3gk998_a(editorContext, node);
  }

  /**
   * The outer collection is not selectable and is always returned, even when it has no child cell.
   */
  private EditorCell createCollection_3gk998_a(EditorContext editorContext, final SNode node) {
    EditorCell_Collection editorCell = EditorCell_Collection.createIndent2(editorContext, node);
    editorCell.setCellId("Collection_3gk998_a");
    Style style = editorCell.getStyle();
    style.set(StyleAttributes.SELECTABLE, false);
    // With no constructor call fields, the parentheses and the argument list are left out
    // entirely.
    if (this.renderingCondition_3gk998_a0a(node, editorContext, editorContext.getOperationContext().getScope())) {
      editorCell.addEditorCell(this.createCollection_3gk998_a0(editorContext, node));
    }
    return editorCell;
  }

  /**
   * The parenthesized group: "(", the argument list, then ")", in one non-selectable indent
   * collection.
   */
  private EditorCell createCollection_3gk998_a0(EditorContext editorContext, final SNode node) {
    EditorCell_Collection editorCell = EditorCell_Collection.createIndent2(editorContext, node);
    editorCell.setCellId("Collection_3gk998_a0");
    Style style = editorCell.getStyle();
    style.set(StyleAttributes.SELECTABLE, false);
    editorCell.addEditorCell(this.createConstant_3gk998_a0a(editorContext, node));
    editorCell.addEditorCell(this.createRefNodeList_3gk998_b0a(editorContext, node));
    editorCell.addEditorCell(this.createConstant_3gk998_c0a(editorContext, node));
    return editorCell;
  }

  /**
   * Opening parenthesis styled as a left paren that follows a name, with the font style set to 0
   * on top of that style.
   */
  private EditorCell createConstant_3gk998_a0a(EditorContext editorContext, final SNode node) {
    EditorCell_Constant editorCell = new EditorCell_Constant(editorContext, node, "(");
    editorCell.setCellId("Constant_3gk998_a0a");
    BaseLanguageStyle_StyleSheet.getLeftParenAfterName(editorCell).apply(editorCell);
    Style style = editorCell.getStyle();
    style.set(StyleAttributes.FONT_STYLE, 0);
    editorCell.setDefaultText("");
    return editorCell;
  }

  /**
   * Closing parenthesis: selectable but not editable, using the base language right-paren style,
   * with the font style set to 0.
   */
  private EditorCell createConstant_3gk998_c0a(EditorContext editorContext, final SNode node) {
    EditorCell_Constant editorCell = new EditorCell_Constant(editorContext, node, ")");
    editorCell.setCellId("Constant_3gk998_c0a");
    BaseLanguageStyle_StyleSheet.getRightParen(editorCell).apply(editorCell);
    Style style = editorCell.getStyle();
    style.set(StyleAttributes.SELECTABLE, true);
    style.set(StyleAttributes.FONT_STYLE, 0);
    style.set(StyleAttributes.EDITABLE, false);
    // Takes focus only when the referenced template exists and has no fields. In that case no
    // argument is expected and the caret goes past the list.
    if (this.renderingCondition_3gk998_a2a0(node, editorContext, editorContext.getScope())) {
      editorCell.setFocusPolicy(FocusPolicy.ATTRACTS_FOCUS);
    }
    editorCell.setDefaultText("");
    return editorCell;
  }

  /**
   * The handler builds one cell per "argument" child in an indent layout. The collection gets a
   * fixed cell id and the handler's element role.
   */
  private EditorCell createRefNodeList_3gk998_b0a(EditorContext editorContext, final SNode node) {
    AbstractCellListHandler handler = new ITemplateDefaultConstructorCall_component.argumentListHandler_3gk998_b0a(node, "argument", editorContext);
    EditorCell_Collection editorCell = handler.createCells(editorContext, new CellLayout_Indent(), false);
    editorCell.setCellId("refNodeList_argument");
    // When the template has fields, focus goes to the first editable argument cell instead; this
    // and the paren condition never both hold.
    if (this.renderingCondition_3gk998_a1a0(node, editorContext, editorContext.getScope())) {
      editorCell.setFocusPolicy(FocusPolicy.FIRST_EDITABLE_CELL);
    }
    editorCell.setRole(handler.getElementRole());
    return editorCell;
  }

  /**
   * False when the "template" reference is unset; otherwise true only if the template has at least
   * one child in its "field" role.
   */
  private static boolean renderingCondition_3gk998_a1a0(final SNode node, final EditorContext editorContext, final IScope scope) {
    if (SLinkOperations.getTarget(node, "template", false) == null) {
      return false;
    }
    return ListSequence.fromList(SLinkOperations.getTargets(SLinkOperations.getTarget(node, "template", false), "field", true)).isNotEmpty();
  }

  /**
   * The complement of the check above for a set template: true only when its "field" list is
   * empty. It is also false when the template is unset, so then neither cell asks for focus.
   */
  private static boolean renderingCondition_3gk998_a2a0(final SNode node, final EditorContext editorContext, final IScope scope) {
    if (SLinkOperations.getTarget(node, "template", false) == null) {
      return false;
    }
    return ListSequence.fromList(SLinkOperations.getTargets(SLinkOperations.getTarget(node, "template", false), "field", true)).isEmpty();
  }

  /**
   * Decides visibility from the behavior's list of constructor call fields rather than from the
   * template reference that the focus checks use.
   */
  private static boolean renderingCondition_3gk998_a0a(final SNode node, final EditorContext editorContext, final IScope scope) {
    return Sequence.fromIterable(ITemplateDefaultConstructorCall_Behavior.call_getConstructorCallFields_7093576498823510397(node)).isNotEmpty();
  }

  /**
   * List handler for the "argument" role that adds element actions, a comma separator and an empty
   * placeholder.
   */
  private static class argumentListHandler_3gk998_b0a extends RefNodeListHandler {
    public argumentListHandler_3gk998_b0a(SNode ownerNode, String childRole, EditorContext context) {
      super(ownerNode, childRole, context, false);
    }

    /**
     * New arguments are created by the node factory for the list owner and the element role, so
     * any concept-specific setup applies.
     */
    public SNode createNodeToInsert(EditorContext editorContext) {
      SNode listOwner = super.getOwner();
      return NodeFactoryManager.createNode(listOwner, editorContext, super.getElementRole());
    }

    /**
     * Cells come from the base handler; the actions are then installed on each element cell.
     */
    public EditorCell createNodeCell(EditorContext editorContext, SNode elementNode) {
      EditorCell elementCell = super.createNodeCell(editorContext, elementNode);
      this.installElementCellActions(this.getOwner(), elementNode, elementCell, editorContext);
      return elementCell;
    }

    /**
     * Shown when there are no arguments. It gets the same install call with a null element, so it
     * has completion but no delete action or key map.
     */
    public EditorCell createEmptyCell(EditorContext editorContext) {
      EditorCell emptyCell = null;
      emptyCell = this.createEmptyCell_internal(editorContext, this.getOwner());
      this.installElementCellActions(super.getOwner(), null, emptyCell, editorContext);
      return emptyCell;
    }

    /**
     * The placeholder is an empty-text constant built for the list owner.
     */
    public EditorCell createEmptyCell_internal(EditorContext editorContext, final SNode node) {
      return this.createConstant_3gk998_a1a0(editorContext, node);
    }

    public void installElementCellActions(final SNode listOwner, final SNode elementNode, EditorCell elementCell, final EditorContext editorContext) {
      // The marker user object makes installation happen once per cell, so repeated calls for a
      // reused cell don't add duplicate key maps.
      if (elementCell.getUserObject("element-cell-actions-set") == null) {
        elementCell.putUserObject("element-cell-actions-set", "element-cell-actions-set");
        // Delete and the comma key map need a real element; the placeholder is skipped.
        if (elementNode != null) {
          elementCell.setAction(CellActionType.DELETE, new CellAction_DeleteNode(elementNode));
          elementCell.addKeyMap(new RefNodeListHandlerElementKeyMap(this, ","));
        }
        // Replaces missing or reference-style substitute info with child substitution for this
        // link, so completion offers nodes to put in the argument slot.
        if (elementCell.getSubstituteInfo() == null || elementCell.getSubstituteInfo() instanceof DefaultReferenceSubstituteInfo) {
          elementCell.setSubstituteInfo(new DefaultChildSubstituteInfo(listOwner, elementNode, super.getLinkDeclaration(), editorContext));
        }
      }
    }

    /**
     * The "," separator belongs to the owner, is not selectable, and uses left punctuation so it
     * sits against the preceding argument.
     */
    public EditorCell createSeparatorCell(EditorContext editorContext, final SNode node) {
      EditorCell_Constant editorCell = new EditorCell_Constant(editorContext, this.getOwner(), ",");
      editorCell.setSelectable(false);
      editorCell.getStyle().set(StyleAttributes.LAYOUT_CONSTRAINT, "");
      editorCell.getStyle().set(StyleAttributes.PUNCTUATION_LEFT, true);
      return editorCell;
    }

    /**
     * Empty, selectable, editable and no-wrap, so typing into the placeholder can start a new
     * argument on the current line.
     */
    private EditorCell createConstant_3gk998_a1a0(EditorContext editorContext, final SNode node) {
      EditorCell_Constant editorCell = new EditorCell_Constant(editorContext, node, "");
      editorCell.setCellId("Constant_3gk998_a1a0");
      Style style = editorCell.getStyle();
      style.set(StyleAttributes.SELECTABLE, true);
      style.set(StyleAttributes.EDITABLE, true);
      style.set(StyleAttributes.INDENT_LAYOUT_NO_WRAP, true);
      editorCell.setDefaultText("");
      return editorCell;
    }
  }
}
