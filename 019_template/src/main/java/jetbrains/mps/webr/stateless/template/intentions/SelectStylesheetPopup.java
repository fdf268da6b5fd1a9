/*
 * Lets the user pick a target stylesheet from a popup and then adds a new CSS class rule to it.
 * showPopup lists the stylesheet roots found in the model and its imports, plus a leading "Create
 * New..." entry, and passes the chosen node (null for that entry), the model and the editor
 * context to a callback. createCssClass builds such a callback: it creates the rule, hands its
 * class selector to the caller, places the rule and opens an editor on the result.
 */
package jetbrains.mps.webr.stateless.template.intentions;

import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.ui.popup.ListPopup;
import com.intellij.openapi.ui.popup.ListPopupStep;
import com.intellij.openapi.ui.popup.PopupStep;
import com.intellij.openapi.ui.popup.util.BaseListPopupStep;
import com.intellij.ui.awt.RelativePoint;

import java.awt.Point;
import java.util.List;

import javax.swing.Icon;

import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.ide.editor.MPSEditorOpener;
import jetbrains.mps.ide.icons.IconManager;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SConceptOperations;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SLinkOperations;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SModelOperations;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SPropertyOperations;
import jetbrains.mps.nodeEditor.EditorContext;
import jetbrains.mps.nodeEditor.cells.EditorCell;
import jetbrains.mps.nodeEditor.cells.EditorCell_Label;
import jetbrains.mps.smodel.IOperationContext;
import jetbrains.mps.smodel.ModelAccess;
import jetbrains.mps.smodel.SModel;
import jetbrains.mps.smodel.SNode;

import org.jetbrains.annotations.NotNull;

public class SelectStylesheetPopup {

  /**
   * The returned callback does all its edits inside one write command; setCssClass receives the
   * new ClassDeclarationSelector before the rule is attached to any stylesheet.
   */
  public static _FunctionTypes._void_P3_E0<? super SModel, ? super SNode, ? super EditorContext> createCssClass(final String cssClassName, final _FunctionTypes._void_P1_E0<? super SNode> setCssClass) {
    return new _FunctionTypes._void_P3_E0<SModel, SNode, EditorContext>() {
      public void invoke(final SModel it, final SNode stylesheetNode, final EditorContext editorContext) {
        // Single-slot holders let the Runnable below record which node to open and whether to
        // select it.
        final Wrappers._T<SNode> nodeToOpen = new Wrappers._T<SNode>();
        final Wrappers._boolean select = new Wrappers._boolean();
        ModelAccess.instance().runWriteActionInCommand(new Runnable() {
          public void run() {
            SNode ruleSet = SConceptOperations.createNewNode("jetbrains.mps.webr.css.structure.Ruleset", null);
            // Builds the chain Ruleset, selector, combinator, simpleSelector and keeps only the
            // innermost ClassDeclarationSelector, the node that carries the class name.
            SNode classSelector = SLinkOperations.addNewChild(SLinkOperations.setNewChild(SLinkOperations.addNewChild(ruleSet, "selector", "jetbrains.mps.webr.css.structure.Selector"), "combinator", "jetbrains.mps.webr.css.structure.SimpleCombinator"), "simpleSelector", "jetbrains.mps.webr.css.structure.ClassDeclarationSelector");
            SPropertyOperations.set(classSelector, "className", cssClassName);
            // This empty property list is the node that gets opened and selected when the rule
            // joins an existing stylesheet.
            SLinkOperations.setNewChild(ruleSet, "propertyList", "jetbrains.mps.webr.css.structure.PropertyList");
            setCssClass.invoke(classSelector);
            // A null stylesheet means the "Create New..." entry: a new Stylesheet root is made in
            // the model and opened without selection; otherwise the rule is appended and its
            // property list is opened with selection.
            if (stylesheetNode == null) {
              SNode newStylesheet = SModelOperations.createNewRootNode(it, "jetbrains.mps.webr.css.structure.Stylesheet", null);
              ListSequence.fromList(SLinkOperations.getTargets(newStylesheet, "statement", true)).addElement(ruleSet);
              nodeToOpen.value = newStylesheet;
              select.value = false;
            } else {
              ListSequence.fromList(SLinkOperations.getTargets(stylesheetNode, "statement", true)).addElement(ruleSet);
              nodeToOpen.value = SLinkOperations.getTarget(ruleSet, "propertyList", true);
              select.value = true;
            }
            // The editor is opened while the write command is still running.
            openNode(editorContext, nodeToOpen.value, select.value);
          }
        });
      }
    };
  }


  /**
   * The popup is anchored at the editor's selected cell; the choice reaches onChosen through
   * StylesheetListPopupStep.
   */
  public static void showPopup(final SModel model, final EditorContext editorContext, final _FunctionTypes._void_P3_E0<? super SModel, ? super SNode, ? super EditorContext> onChosen) {
    List<SNode> stylesheets = SModelOperations.getRootsIncludingImported(model, editorContext.getScope(), "jetbrains.mps.webr.css.structure.Stylesheet");
    // The null at index 0 is the "Create New..." entry, which getTextFor and getIconFor both
    // handle.
    ListSequence.fromList(stylesheets).insertElement(0, null);

    ListPopupStep step = new StylesheetListPopupStep<SNode>(stylesheets, new _FunctionTypes._void_P1_E0<SNode>() {
      public void invoke(SNode sNode) {
        onChosen.invoke(model, sNode, editorContext);
      }
    });

    ListPopup popup = JBPopupFactory.getInstance().createListPopup(step);

    EditorCell selectedCell = editorContext.getSelectedCell();
    int x = selectedCell.getX();
    int y = selectedCell.getY();
    // Label cells move the anchor down by their own height so the popup opens under the text;
    // other cells anchor at their top-left corner, in node editor coordinates.
    if (selectedCell instanceof EditorCell_Label) {
      y += ((EditorCell_Label) selectedCell).getHeight();
    }
    popup.show(new RelativePoint(editorContext.getNodeEditorComponent(), new Point(x, y)));
  }

  /**
   * Looks up the editor opener component from the editor's operation context and forwards select
   * unchanged.
   */
  private static void openNode(EditorContext editorContext, SNode nodeToOpen, boolean select) {
    final IOperationContext operationContext = editorContext.getOperationContext();
    final MPSEditorOpener opener = operationContext.getComponent(MPSEditorOpener.class);
    opener.openNode(nodeToOpen, operationContext, true, select);
  }

  /**
   * List step whose items are stylesheet nodes or null; null shows as "Create New..." with no
   * icon.
   */
  public static class StylesheetListPopupStep<T extends SNode> extends BaseListPopupStep<T> {

    private _FunctionTypes._void_P1_E0<? super T> onChosen;

    public StylesheetListPopupStep(List<T> stylesheets, _FunctionTypes._void_P1_E0<? super T> onChosen) {
      super("Select Stylesheet...", stylesheets);
      this.onChosen = onChosen;
    }

    @Override
    public Icon getIconFor(T element) {
      if (element != null) {
        return IconManager.getIconFor(element);
      } else {
        return null;
      }
    }

    @NotNull
    @Override
    public String getTextFor(T value) {
      final Wrappers._T<String> result = new Wrappers._T<String>();
      if (value != null) {
        // The name property is read under model read access, and its value leaves the Runnable
        // through the holder.
        ModelAccess.instance().runReadAction(new Runnable() {
          public void run() {
            result.value = SPropertyOperations.getString(value, "name");
          }
        });
      } else {
        result.value = "Create New...";
      }
      return result.value;
    }

    /**
     * Lets the user type to filter the stylesheet list.
     */
    public boolean isSpeedSearchEnabled() {
      return true;
    }

    @Override
    public PopupStep onChosen(T selectedValue, boolean finalChoice) {
      // The caller's callback runs first; the base class then supplies the returned step.
      onChosen.invoke(selectedValue);
      return super.onChosen(selectedValue, finalChoice);
    }
  }
}
