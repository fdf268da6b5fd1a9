/*
 * Joins the password-change condition and its logging action into one rule named "userPassword".
 * Both are built with this rule as their owner. rulePackage remains null until setRulePackage
 * assigns it.
 */
package jetbrains.charisma.smartadmin.security;

import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.RulePackage;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.When;

public class AdminAudit_userPassword_Rule implements Rule {

  RulePackage rulePackage;

  When when = new AdminAudit_userPassword_InstantWhen(this);
  Then then = new AdminAudit_userPassword_Then(this);

  public String getName() {
    return "userPassword";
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
