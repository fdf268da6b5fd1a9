/*
 * Binds the InvalidateStorageAndBackupSize rule's name to its scheduled trigger and its action.
 * Both are created with this rule as owner when the rule is instantiated. The RulePackage
 * reference is assigned later by the caller through setRulePackage.
 */
package jetbrains.charisma.persistent;

import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.RulePackage;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.When;

public class AdministrativeTasks_InvalidateStorageAndBackupSize_Rule implements Rule {
  When when = new AdministrativeTasks_InvalidateStorageAndBackupSize_OnScheduleWhen(this);
  Then then = new AdministrativeTasks_InvalidateStorageAndBackupSize_Then(this);
  RulePackage rulePackage;

  public AdministrativeTasks_InvalidateStorageAndBackupSize_Rule() {
  }

  public String getName() {
    return "InvalidateStorageAndBackupSize";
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
