/*
 * Intention on Template nodes that turns localization off by setting doNotLocalize to true. It is
 * offered only while that flag is false, so it and the enable intention are never applicable to
 * the same node at once.
 */
package jetbrains.mps.webr.stateless.template.intentions;

import jetbrains.mps.intentions.BaseIntention;
import jetbrains.mps.intentions.Intention;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SPropertyOperations;
import jetbrains.mps.nodeEditor.EditorContext;
import jetbrains.mps.smodel.SNode;

public class disableLocalization_Intention extends BaseIntention implements Intention {


  public disableLocalization_Intention() {
  }

  public String getConcept() {
    return "jetbrains.mps.webr.stateless.template.structure.Template";
  }

  public boolean isParameterized() {
    return false;
  }

  public boolean isErrorIntention() {
    return false;
  }

  public boolean isAvailableInChildNodes() {
    return false;
  }

  public String getDescription(SNode node, EditorContext editorContext) {
    return "disable localization";
  }

  /**
   * The only check is isApplicableToNode.
   */
  public boolean isApplicable(final SNode node, final EditorContext editorContext) {
    if (!isApplicableToNode(node, editorContext)) {
      return false;
    }
    return true;
  }

  /**
   * Offered only while doNotLocalize is false.
   */
  public boolean isApplicableToNode(SNode node, EditorContext editorContext) {
    return !(SPropertyOperations.getBoolean(node, "doNotLocalize"));
  }

  /**
   * The property is written as the string "true"; after this the enable intention becomes the
   * applicable one.
   */
  public void execute(final SNode node, final EditorContext editorContext) {
    SPropertyOperations.set(node, "doNotLocalize", "true");
  }

  public String getLocationString() {
    return "jetbrains.mps.webr.stateless.template.intentions";
  }
}
