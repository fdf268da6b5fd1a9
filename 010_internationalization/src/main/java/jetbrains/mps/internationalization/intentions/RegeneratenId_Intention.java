/*
 * Intention that asks the localizable message behavior to regenerate a message's l10n id; the id
 * logic lives in that behavior method, not in this class.
 */
package jetbrains.mps.internationalization.intentions;

import jetbrains.mps.intentions.BaseIntention;
import jetbrains.mps.intentions.Intention;
import jetbrains.mps.internationalization.behavior.LocalizableMessage_Behavior;
import jetbrains.mps.nodeEditor.EditorContext;
import jetbrains.mps.smodel.SNode;

public class RegeneratenId_Intention extends BaseIntention implements Intention {
  public RegeneratenId_Intention() {
  }

  public String getConcept() {
    return "jetbrains.mps.internationalization.structure.LocalizableMessage";
  }

  public boolean isParameterized() {
    return false;
  }

  public boolean isErrorIntention() {
    return false;
  }

  /**
   * Offered in child nodes too, so the action appears anywhere inside a localizable message, not
   * only on the message node.
   */
  public boolean isAvailableInChildNodes() {
    return true;
  }

  public String getDescription(SNode node, EditorContext editorContext) {
    return "Regenerate l10n id";
  }

  public void execute(SNode node, EditorContext editorContext) {
    LocalizableMessage_Behavior.call_regenerateId_6315199062417437906(node);
  }

  public String getLocationString() {
    return "jetbrains.mps.internationalization.intentions";
  }
}
