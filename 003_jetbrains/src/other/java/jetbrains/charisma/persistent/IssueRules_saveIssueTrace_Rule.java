/*
 * Ties the saveIssueTrace trigger and action to their rule. Each instance creates its own When and
 * Then, and both hold a reference back to it. The rule package stays null until setRulePackage is
 * called.
 */
package jetbrains.charisma.persistent;

import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.RulePackage;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.When;

public class IssueRules_saveIssueTrace_Rule implements Rule {

  When when = new IssueRules_saveIssueTrace_InstantWhen(this);
  Then then = new IssueRules_saveIssueTrace_Then(this);
  RulePackage rulePackage;

  public String getName() {
    return "saveIssueTrace";
  }

  public RulePackage getRulePackage() {
    return this.rulePackage;
  }

  public void setRulePackage(RulePackage rulePackage) {
    this.rulePackage = rulePackage;
  }

  public When getWhen() {
    return this.when;
  }

  public Then getThen() {
    return this.then;
  }
}
