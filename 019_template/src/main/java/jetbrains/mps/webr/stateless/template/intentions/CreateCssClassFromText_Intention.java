/*
 * Converts a plain XML Text node into a CssClassReferenceText that refers to a CSS class selector
 * named by the text. The intention is offered only where the Text's parent may hold a
 * CssClassReferenceText child. execute first looks through the model and its imports for a
 * ClassDeclarationSelector whose className equals the text. A match is used at once; otherwise
 * SelectStylesheetPopup is asked to create the class. Both paths end in the same setCssClass
 * callback, which builds the replacement node and puts it in place of the Text.
 */
package jetbrains.mps.webr.stateless.template.intentions;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.intentions.BaseIntention;
import jetbrains.mps.intentions.Intention;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SConceptOperations;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SLinkOperations;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SModelOperations;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SNodeOperations;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SPropertyOperations;
import jetbrains.mps.nodeEditor.EditorContext;
import jetbrains.mps.smodel.IScope;
import jetbrains.mps.smodel.SModel;
import jetbrains.mps.smodel.SNode;
import jetbrains.mps.webr.stateless.template.behavior.IAttributeValue_Behavior;

public class CreateCssClassFromText_Intention extends BaseIntention implements Intention {
  public CreateCssClassFromText_Intention() {
  }
  public String getConcept() {
    return "jetbrains.mps.xml.structure.Text";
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
    return "Create css class \"." + SPropertyOperations.getString(node, "text") + "\"";
  }
  public boolean isApplicable(final SNode node, final EditorContext editorContext) {
    if (!(isApplicableToNode(node, editorContext))) {
      return false;
    }
    return true;
  }
  public boolean isApplicableToNode(final SNode node, final EditorContext editorContext) {
    // Asks the parent, through its IAttributeValue behavior, whether a CssClassReferenceText may
    // be its child. This keeps the conversion to attribute values that accept class references.
    return IAttributeValue_Behavior.canBeChild_4920572024107626018(SNodeOperations.getParent(node), SConceptOperations.findConceptDeclaration("jetbrains.mps.webr.stateless.template.structure.CssClassReferenceText"));
  }
  public void execute(final SNode node, final EditorContext editorContext) {
    // Final so the anonymous filter and callback can capture it.
    final String cssClassName = SPropertyOperations.getString(node, "text");
    SModel model = editorContext.getModel();
    IScope scope = editorContext.getScope();
    final _FunctionTypes._void_P1_E0<? super SNode> setCssClass = new _FunctionTypes._void_P1_E0<SNode>() {
      public void invoke(final SNode cssClass) {
        // The node is built detached (null model) and only enters the tree through
        // replaceWithAnother below.
        SNode cssClassText = SConceptOperations.createNewNode("jetbrains.mps.webr.stateless.template.structure.CssClassReferenceText", null);
        // addNewChild creates the ClassReference under the classReference link and returns it. The
        // selector is then set on that child.
        SLinkOperations.setTarget(SLinkOperations.addNewChild(cssClassText, "classReference", "webr.templateLanguage.structure.ClassReference"), "classDeclarationSelector", cssClass, false);
        SNodeOperations.replaceWithAnother(node, cssClassText);
      }
    };
    // reuse an existing class selector with the same name before asking for a stylesheet
    SNode selector = (SNode) ListSequence.fromList(SModelOperations.getNodesIncludingImported(model, scope, "jetbrains.mps.webr.css.structure.ClassDeclarationSelector")).findFirst(new IWhereFilter<SNode>() {
      public boolean accept(SNode it) {
        // Null-safe comparison: a selector without a className matches only when the text is null
        // too.
        return equalsNullSafe(SPropertyOperations.getString(it, "className"), cssClassName);
      }
    });
    // findFirst gives null when no selector matches. If several share the name, the first in list
    // order is reused.
    if (selector != null) {
      setCssClass.invoke(selector);
      return;
    }
    // Only reached when no selector exists yet. The callback runs later, if the popup supplies a
    // new class.
    SelectStylesheetPopup.showPopup(model, editorContext, SelectStylesheetPopup.createCssClass(cssClassName, setCssClass));
  }
  public String getLocationString() {
    return "jetbrains.mps.webr.stateless.template.intentions";
  }
  /**
   * True when both are null; otherwise the result of a.equals(b).
   */
  private static boolean equalsNullSafe(Object a, Object b) {
    return (a != null ? a.equals(b) : a == b);
  }
}
