/*
 * Defines the commitLoggedUsersInfo business rule by pairing its scheduled condition with its
 * action. Both are built with this rule as their owner, and the rule package is assigned later
 * through the setter.
 */
package jetbrains.charisma.main;

import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.RulePackage;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.When;

public class mainRules_commitLoggedUsersInfo_Rule implements Rule {
  When when = new mainRules_commitLoggedUsersInfo_OnScheduleWhen(this);
  Then then = new mainRules_commitLoggedUsersInfo_Then(this);

  /**
   * Null until setRulePackage is called.
   */
  RulePackage rulePackage;

  public String getName() {
    return "commitLoggedUsersInfo";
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
