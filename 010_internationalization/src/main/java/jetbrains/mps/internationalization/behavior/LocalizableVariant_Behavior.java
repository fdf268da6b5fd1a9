/*
 * Behavior for a message variant whose id extends its parent message's id. init gives each new
 * variant a PluralityPart child. getId appends what the first part writes, a bracketed count
 * presentation for that PluralityPart, to the parent's dispatched id.
 */
package jetbrains.mps.internationalization.behavior;

import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SLinkOperations;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SNodeOperations;
import jetbrains.mps.smodel.SNode;

public class LocalizableVariant_Behavior {
  public static void init(SNode thisNode) {
    SLinkOperations.addNewChild(thisNode, "parts", "jetbrains.mps.internationalization.structure.PluralityPart");
  }

  public static String virtual_getId_6315199062417433849(SNode thisNode) {
    StringBuilder result = new StringBuilder();
    // Only the first part contributes, so the suffix comes from the PluralityPart added by init as
    // long as it stays first.
    MessagePart_Behavior.call_append_5114297017991562419(ListSequence.fromList(SLinkOperations.getTargets(thisNode, "parts", true)).first(), result);
    return LocalizableMessage_Behavior.call_getId_6315199062417433849(SNodeOperations.getParent(thisNode)) + result;
  }
}
