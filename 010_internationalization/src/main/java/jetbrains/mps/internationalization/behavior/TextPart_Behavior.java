/*
 * Behavior for a literal text part: append writes its "text" property unchanged.
 */
package jetbrains.mps.internationalization.behavior;

import jetbrains.mps.lang.smodel.generator.smodelAdapter.SPropertyOperations;
import jetbrains.mps.smodel.SNode;

public class TextPart_Behavior {
  public static void init(SNode thisNode) {
  }

  public static void virtual_append_5114297017991562419(SNode thisNode, StringBuilder result) {
    result.append(SPropertyOperations.getString(thisNode, "text"));
  }
}
