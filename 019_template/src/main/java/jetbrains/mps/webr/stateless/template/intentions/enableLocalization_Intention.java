/*
 * Intention on Template nodes that turns localization back on by clearing doNotLocalize. It
 * mirrors the disable intention: it is offered only while the flag is true, so exactly one of the
 * pair applies to a given template.
 */
package jetbrains.mps.webr.stateless.template.intentions;

import jetbrains.mps.intentions.BaseIntention;
import jetbrains.mps.intentions.Intention;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SPropertyOperations;
import jetbrains.mps.nodeEditor.EditorContext;
import jetbrains.mps.smodel.SNode;

public class enableLocalization_Intention extends BaseIntention implements Intention {


  public enableLocalization_Intention() {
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
    return "enable localization";
  }

  /**
   * Applicability rests entirely on isApplicableToNode.
   */
  public boolean isApplicable(final SNode node, final EditorContext editorContext) {
    if (!isApplicableToNode(node, editorContext)) {
      return false;
    }
    return true;
  }

  public boolean isApplicableToNode(SNode node, EditorContext editorContext) {
    // Offered only while doNotLocalize is true.
    return SPropertyOperations.getBoolean(node, "doNotLocalize");
  }

  public void execute(final SNode node, final EditorContext editorContext) {
    // The property is written as the string "false", which makes the disable intention applicable
    // again.
    SPropertyOperations.set(node, "doNotLocalize", "false");
  }

  public String getLocationString() {
    return "jetbrains.mps.webr.stateless.template.intentions";
  }
}
