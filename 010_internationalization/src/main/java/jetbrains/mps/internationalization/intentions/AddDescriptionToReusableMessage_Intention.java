/*
 * Intention on reusable messages that gives an empty description to a message that has none, so
 * that the description becomes present and can be edited.
 */
package jetbrains.mps.internationalization.intentions;

import jetbrains.mps.intentions.BaseIntention;
import jetbrains.mps.intentions.Intention;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SPropertyOperations;
import jetbrains.mps.nodeEditor.EditorContext;
import jetbrains.mps.smodel.SNode;

public class AddDescriptionToReusableMessage_Intention extends BaseIntention implements Intention {
  public AddDescriptionToReusableMessage_Intention() {
  }

  public String getConcept() {
    return "jetbrains.mps.internationalization.structure.ReusableMessage";
  }

  public boolean isParameterized() {
    return false;
  }

  public boolean isErrorIntention() {
    return false;
  }

  /**
   * Offered only on the reusable message node itself, not inside its children.
   */
  public boolean isAvailableInChildNodes() {
    return false;
  }

  public String getDescription(SNode node, EditorContext editorContext) {
    return "Add comment to reusable message";
  }

  public void execute(SNode node, EditorContext editorContext) {
    // A description that is already set, even to the empty string, is left unchanged, so running
    // this again has no effect.
    if (SPropertyOperations.getString(node, "description") == null) {
      SPropertyOperations.set(node, "description", "");
    }
  }

  public String getLocationString() {
    return "jetbrains.mps.internationalization.intentions";
  }
}
