/*
 * Defines the VerifyUsableSpace rule, pairing its scheduled trigger with its VerifyUsableSpace
 * action. Both are built as fields with this rule as owner, and the RulePackage is null until
 * setRulePackage supplies it.
 */
package jetbrains.charisma.persistent;

import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.RulePackage;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.When;

public class AdministrativeTasks_VerifyUsableSpace_Rule implements Rule {
  When when = new AdministrativeTasks_VerifyUsableSpace_OnScheduleWhen(this);
  Then then = new AdministrativeTasks_VerifyUsableSpace_Then(this);
  RulePackage rulePackage;

  public AdministrativeTasks_VerifyUsableSpace_Rule() {
  }

  public String getName() {
    return "VerifyUsableSpace";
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
