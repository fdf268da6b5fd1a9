// Stand-in for the language workbench's XML language (not the original): behaviour of a content
// list.
package jetbrains.mps.xml.behavior;

import jetbrains.mps.lang.smodel.generator.smodelAdapter.SPropertyOperations;
import jetbrains.mps.smodel.SNode;

public class ContentList_Behavior {
  /**
   * Whether the list's content is laid out on one line: its "horizontal" flag.
   */
  public static boolean call_isHorizontal_1221256530294(SNode thisNode) {
    return SPropertyOperations.getBoolean(thisNode, "horizontal");
  }
}
