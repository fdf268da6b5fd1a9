/*
 * Writes an expression parameter's placeholder as '{', index, '}', with the index taken from
 * LocalizableMessage_Behavior.indexOf_5114297017991568277 on the nearest LocalizableMessage
 * ancestor. For example, index 3 yields "{3}".
 */
package jetbrains.mps.internationalization.behavior;

import jetbrains.mps.lang.smodel.generator.smodelAdapter.SNodeOperations;
import jetbrains.mps.smodel.SNode;

public class ExpressionParameter_Behavior {
  public static void init(SNode thisNode) {
  }

  public static void virtual_append_5114297017991562419(SNode thisNode, StringBuilder sb) {
    sb.append('{');
    sb.append(LocalizableMessage_Behavior.indexOf_5114297017991568277(SNodeOperations.getAncestor(thisNode, "jetbrains.mps.internationalization.structure.LocalizableMessage", false, false), thisNode));
    sb.append('}');
  }
}
