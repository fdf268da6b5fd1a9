// Stand-in for the language workbench (not the original): where an equation comes from.
package jetbrains.mps.typesystem.inference;

import jetbrains.mps.smodel.SNode;

public class EquationInfo {
  private final SNode myNodeWithError;
  private final String myRuleId;

  /**
   * Unlike the real class, this stub keeps only the node and rule id.
   */
  public EquationInfo(SNode nodeWithError, String errorString, String ruleModel, String ruleId, int inequationPriority, Object intentionProvider) {
    myNodeWithError = nodeWithError;
    myRuleId = ruleId;
  }
}
