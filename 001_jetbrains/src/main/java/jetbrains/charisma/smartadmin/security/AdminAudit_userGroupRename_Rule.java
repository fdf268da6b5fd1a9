/*
 * Joins the user group name-change condition and its logging action into one rule named
 * "userGroupRename". Both parts are built with this rule as their owner. The package field stays
 * null until setRulePackage is called.
 */
package jetbrains.charisma.smartadmin.security;

import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.RulePackage;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.When;

public class AdminAudit_userGroupRename_Rule implements Rule {

  RulePackage rulePackage;

  When when = new AdminAudit_userGroupRename_InstantWhen(this);
  Then then = new AdminAudit_userGroupRename_Then(this);

  public String getName() {
    return "userGroupRename";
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
