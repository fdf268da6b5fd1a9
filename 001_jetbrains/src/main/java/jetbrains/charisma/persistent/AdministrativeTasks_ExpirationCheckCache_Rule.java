/*
 * Assembles the ExpirationCheckCache rule from its schedule trigger and its action, each built at
 * construction with a back-reference to this rule. The RulePackage stays null until setRulePackage
 * is called.
 */
package jetbrains.charisma.persistent;

import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.RulePackage;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.When;

public class AdministrativeTasks_ExpirationCheckCache_Rule implements Rule {
  /**
   * Both parts receive this rule before the empty constructor body runs.
   */
  When when = new AdministrativeTasks_ExpirationCheckCache_OnScheduleWhen(this);
  Then then = new AdministrativeTasks_ExpirationCheckCache_Then(this);
  RulePackage rulePackage;

  public AdministrativeTasks_ExpirationCheckCache_Rule() {
  }

  public String getName() {
    return "ExpirationCheckCache";
  }

  public RulePackage getRulePackage() {
    return rulePackage;
  }

  public void setRulePackage(RulePackage value) {
    rulePackage = value;
  }

  public When getWhen() {
    return when;
  }

  public Then getThen() {
    return then;
  }
}
