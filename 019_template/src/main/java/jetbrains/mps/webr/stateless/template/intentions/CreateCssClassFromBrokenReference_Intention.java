/*
 * Lets the user create a CSS class named after an unresolved class reference and point the
 * reference at it. The intention targets ClassReference nodes and their children, and is offered
 * only while the editor's focused cell is a label in error state. getDescription,
 * isApplicableToNode and execute each read that cell again through asEditorCellLabel. execute
 * hands the label text and a callback to SelectStylesheetPopup. The callback sets the node's
 * classDeclarationSelector link to whatever class it is later given.
 */
package jetbrains.mps.webr.stateless.template.intentions;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.intentions.BaseIntention;
import jetbrains.mps.intentions.Intention;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SLinkOperations;
import jetbrains.mps.nodeEditor.EditorContext;
import jetbrains.mps.nodeEditor.cells.EditorCell_Label;
import jetbrains.mps.smodel.SModel;
import jetbrains.mps.smodel.SNode;

public class CreateCssClassFromBrokenReference_Intention extends BaseIntention implements Intention {
  public CreateCssClassFromBrokenReference_Intention() {
  }
  public String getConcept() {
    return "webr.templateLanguage.structure.ClassReference";
  }
  public boolean isParameterized() {
    return false;
  }
  public boolean isErrorIntention() {
    return false;
  }
  public boolean isAvailableInChildNodes() {
    return true;
  }
  public String getDescription(final SNode node, final EditorContext editorContext) {
    // Without an error-state label the name stays empty and the text reads `Create css class "."`.
    // For label text "header" it reads `Create css class ".header"`.
    EditorCell_Label editorCell = asEditorCellLabel(editorContext.getContextCell(), EditorCell_Label.class);
    String cssClassName = "";
    if (editorCell != null && editorCell.isErrorState()) {
      cssClassName = editorCell.getText();
    }
    return "Create css class \"." + cssClassName + "\"";
  }
  public boolean isApplicable(final SNode node, final EditorContext editorContext) {
    if (!(isApplicableToNode(node, editorContext))) {
      return false;
    }
    return true;
  }
  public boolean isApplicableToNode(final SNode node, final EditorContext editorContext) {
    EditorCell_Label editorCell = asEditorCellLabel(editorContext.getContextCell(), EditorCell_Label.class);
    // A resolved reference or a non-label cell hides the intention, so execute normally sees the
    // same error label.
    return editorCell != null && editorCell.isErrorState();
  }
  public void execute(final SNode node, final EditorContext editorContext) {
    EditorCell_Label editorCell = asEditorCellLabel(editorContext.getContextCell(), EditorCell_Label.class);
    String cssClassName = "";
    if (editorCell != null && editorCell.isErrorState()) {
      cssClassName = editorCell.getText();
    }
    SModel model = editorContext.getModel();
    // The link is set only inside the callback, so the node is unchanged until
    // SelectStylesheetPopup invokes it with a class.
    SelectStylesheetPopup.showPopup(model, editorContext, SelectStylesheetPopup.createCssClass(cssClassName, new _FunctionTypes._void_P1_E0<SNode>() {
      public void invoke(final SNode cssClass) {
        SLinkOperations.setTarget(node, "classDeclarationSelector", cssClass, false);
      }
    }));
  }
  public String getLocationString() {
    return "jetbrains.mps.webr.stateless.template.intentions";
  }
  /**
   * Casts o only when it is an instance of sClass, otherwise returns null. This covers a null cell
   * too, so callers test for null instead of catching ClassCastException.
   */
  private static <T> T asEditorCellLabel(Object o, Class<T> sClass) {
    return ((sClass.isInstance(o) ?
      (T) o :
      null
    ));
  }
}
