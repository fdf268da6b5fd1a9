/*
 * Joins the touchOnChange condition and action into one rule. Both are created with this rule, so
 * getRule on either leads back here, and the rule package stays null until setRulePackage is
 * called.
 */
package jetbrains.charisma.persistent;

import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.RulePackage;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.When;

public class IssueTouch_touchOnChange_Rule implements Rule {
  When when = new IssueTouch_touchOnChange_InstantWhen(this);
  Then then = new IssueTouch_touchOnChange_Then(this);
  RulePackage rulePackage;

  public IssueTouch_touchOnChange_Rule() {
  }

  public String getName() {
    return "touchOnChange";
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
