/*
 * Ties the touchOnReport condition and action into one Rule named "touchOnReport". Both parts are
 * built with a reference to this rule. The rule package is stored only when the runtime calls
 * setRulePackage, and getRulePackage returns null before that.
 */
package jetbrains.charisma.persistent;

import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.RulePackage;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.When;

@SuppressWarnings(value = "all")
public class IssueTouch_touchOnReport_Rule implements Rule {
  public IssueTouch_touchOnReport_Rule() {
  }

  When when = new IssueTouch_touchOnReport_InstantWhen(this);
  Then then = new IssueTouch_touchOnReport_Then(this);
  RulePackage rulePackage;

  public String getName() {
    return "touchOnReport";
  }

  public RulePackage getRulePackage() {
    return rulePackage;
  }

  public void setRulePackage(RulePackage rp) {
    this.rulePackage = rp;
  }

  public When getWhen() {
    return when;
  }

  public Then getThen() {
    return then;
  }
}
