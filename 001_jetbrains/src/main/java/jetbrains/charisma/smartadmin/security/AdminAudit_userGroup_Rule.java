/*
 * Joins the user group addNewUser-change condition and its logging action into one rule named
 * "userGroup". Both parts hold this rule as their owner, and the package stays null until
 * setRulePackage is called.
 */
package jetbrains.charisma.smartadmin.security;

import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.RulePackage;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.When;

public class AdminAudit_userGroup_Rule implements Rule {

  RulePackage rulePackage;

  When when = new AdminAudit_userGroup_InstantWhen(this);
  Then then = new AdminAudit_userGroup_Then(this);

  public String getName() {
    return "userGroup";
  }

  public RulePackage getRulePackage() {
    return rulePackage;
  }

  @Override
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
