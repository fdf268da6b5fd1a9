/*
 * Initializes a new conditional expression part with a fresh ExpressionParameter in its "message"
 * child link, then fills that parameter's "expression" link with a new baseLanguage Expression
 * node.
 */
package jetbrains.mps.internationalization.behavior;

import jetbrains.mps.lang.smodel.generator.smodelAdapter.SConceptOperations;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SLinkOperations;
import jetbrains.mps.smodel.SNode;

public class ConditionalExpressionPart_Behavior {
  public static void init(SNode thisNode) {
    SLinkOperations.setTarget(thisNode, "message", SConceptOperations.createNewNode("jetbrains.mps.internationalization.structure.ExpressionParameter", null), true);
    // Depends on the previous line, because it reads back the ExpressionParameter just set.
    SLinkOperations.setTarget(SLinkOperations.getTarget(thisNode, "message", true), "expression", SConceptOperations.createNewNode("jetbrains.mps.baseLanguage.structure.Expression", null), true);
  }
}
