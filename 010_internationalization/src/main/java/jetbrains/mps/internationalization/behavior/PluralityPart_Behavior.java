/*
 * Behavior for a count-dependent message part. append writes the LocaleUtil presentation of the
 * "count" property wrapped in square brackets. presentation returns the same text without
 * brackets.
 */
package jetbrains.mps.internationalization.behavior;

import jetbrains.mps.internationalization.utils.LocaleUtil;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SPropertyOperations;
import jetbrains.mps.smodel.SNode;

public class PluralityPart_Behavior {
  public static void init(SNode thisNode) {
  }

  public static String call_presentation_5114297017991624059(SNode thisNode) {
    return LocaleUtil.getPresentationOfCountParameter(SPropertyOperations.getString(thisNode, "count"));
  }

  public static void virtual_append_5114297017991562419(SNode thisNode, StringBuilder result) {
    result.append('[');
    result.append(LocaleUtil.getPresentationOfCountParameter(SPropertyOperations.getString(thisNode, "count")));
    result.append(']');
  }
}
