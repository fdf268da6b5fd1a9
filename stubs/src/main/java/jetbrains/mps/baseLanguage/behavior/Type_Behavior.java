// Stand-in for the language workbench's base language (not the original): behaviour of its types.
package jetbrains.mps.baseLanguage.behavior;

import jetbrains.mps.smodel.SNode;

public class Type_Behavior {
  /**
   * The default value a type gives; the stand-in's types give none, and callers fall back to their
   * own.
   */
  public static SNode call_createDefaultTypeExpression_3359611512358152580(SNode thisNode) {
    return null;
  }
}
