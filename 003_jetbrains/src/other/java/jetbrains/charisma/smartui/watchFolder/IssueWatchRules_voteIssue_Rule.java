/*
 * Names the voteIssue business rule and pairs its trigger with its action, each built with this
 * rule as its owner. The rule package stays null until setRulePackage is called.
 */
package jetbrains.charisma.smartui.watchFolder;

import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.RulePackage;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.When;

public class IssueWatchRules_voteIssue_Rule implements Rule {
  /**
   * Both parts are built during field initialisation, so they exist before any constructor code
   * runs.
   */
  When when = new IssueWatchRules_voteIssue_InstantWhen(this);
  Then then = new IssueWatchRules_voteIssue_Then(this);
  RulePackage rulePackage;

  public String getName() {
    return "voteIssue";
  }

  public RulePackage getRulePackage() {
    return rulePackage;
  }

  public void setRulePackage(RulePackage rulePackage) {
    this.rulePackage = rulePackage;
  }

  public When getWhen() {
    return when;
  }

  public Then getThen() {
    return then;
  }
}
