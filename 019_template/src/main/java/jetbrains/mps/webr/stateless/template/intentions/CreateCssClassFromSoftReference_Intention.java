/*
 * Turns a SoftClassReference into a real class reference by creating the named CSS class and
 * swapping the soft node for a ClassReference that targets it. The name comes from the node's
 * className property. If the focused cell is an error-state label, its text is used instead.
 * SelectStylesheetPopup receives the name and a callback. The tree changes only when that callback
 * runs with the created class.
 */
package jetbrains.mps.webr.stateless.template.intentions;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.intentions.BaseIntention;
import jetbrains.mps.intentions.Intention;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SLinkOperations;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SNodeOperations;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SPropertyOperations;
import jetbrains.mps.nodeEditor.EditorContext;
import jetbrains.mps.nodeEditor.cells.EditorCell_Label;
import jetbrains.mps.smodel.SModel;
import jetbrains.mps.smodel.SNode;

public class CreateCssClassFromSoftReference_Intention extends BaseIntention implements Intention {
  public CreateCssClassFromSoftReference_Intention() {
  }
  public String getConcept() {
    return "webr.templateLanguage.structure.SoftClassReference";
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
    // Reads only the className property, not the focused cell's text.
    return "Create css class \"." + SPropertyOperations.getString(node, "className") + "\"";
  }
  public void execute(final SNode node, final EditorContext editorContext) {
    EditorCell_Label editorCell = asEditorCellLabel(editorContext.getContextCell(), EditorCell_Label.class);
    String cssClassName = SPropertyOperations.getString(node, "className");
    // The name is the node's className unless the focused cell is an error-state label.
    if (editorCell != null && editorCell.isErrorState()) {
      cssClassName = editorCell.getText();
    }
    SModel model = editorContext.getModel();
    SelectStylesheetPopup.showPopup(model, editorContext, SelectStylesheetPopup.createCssClass(cssClassName, new _FunctionTypes._void_P1_E0<SNode>() {
      public void invoke(final SNode cssClass) {
        // replaceWithNewChild puts a fresh ClassReference where the soft reference was. The link
        // is then set on that new node, not on `node`, which no longer occupies that position.
        SLinkOperations.setTarget(SNodeOperations.replaceWithNewChild(node, "webr.templateLanguage.structure.ClassReference"), "classDeclarationSelector", cssClass, false);
      }
    }));
  }
  public String getLocationString() {
    return "jetbrains.mps.webr.stateless.template.intentions";
  }
  /**
   * Returns o cast to T when it is an instance of sClass; otherwise, including for null, it
   * returns null.
   */
  private static <T> T asEditorCellLabel(Object o, Class<T> sClass) {
    return ((sClass.isInstance(o) ?
      (T) o :
      null
    ));
  }
}
