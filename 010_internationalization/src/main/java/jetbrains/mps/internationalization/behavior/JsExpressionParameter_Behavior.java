/*
 * Writes "{" + index + "}" for a JS expression parameter. Unlike the other parameters, it does not
 * use the shared indexOf helper: it counts only among the ancestor message's "parts" children that
 * are JsExpressionParameter instances. For example, with parts [TextPart, JsExpressionParameter A,
 * ContentParameter, JsExpressionParameter B], B gets index 1 and "{1}" is written.
 */
package jetbrains.mps.internationalization.behavior;

import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SLinkOperations;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SNodeOperations;
import jetbrains.mps.smodel.SNode;

public class JsExpressionParameter_Behavior {
  public static void init(SNode thisNode) {
  }

  public static void virtual_append_5114297017991562419(SNode thisNode, StringBuilder sb) {
    sb.append('{');
    // The filter runs afresh over all parts on every call, so the number always reflects the
    // current order of parts. Reordering or removing earlier JS parameters shifts the indices of
    // later ones.
    sb.append(ListSequence.fromList(SLinkOperations.getTargets(SNodeOperations.getAncestor(thisNode, "jetbrains.mps.internationalization.structure.LocalizableMessage", false, false), "parts", true)).where(new IWhereFilter<SNode>() {
      public boolean accept(SNode it) {
        return SNodeOperations.isInstanceOf(it, "jetbrains.mps.internationalization.structure.JsExpressionParameter");
      }
    }).indexOf(thisNode));
    sb.append('}');
  }
}
