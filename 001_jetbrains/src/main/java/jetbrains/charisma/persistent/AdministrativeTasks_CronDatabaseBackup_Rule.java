/*
 * Ties the CronDatabaseBackup rule together. It builds its When and Then parts at construction,
 * passing itself to each so they can return it from getRule, and holds the RulePackage that is set
 * on it afterwards.
 */
package jetbrains.charisma.persistent;

import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.RulePackage;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.When;

public class AdministrativeTasks_CronDatabaseBackup_Rule implements Rule {
  When when = new AdministrativeTasks_CronDatabaseBackup_OnScheduleWhen(this);
  Then then = new AdministrativeTasks_CronDatabaseBackup_Then(this);
  /**
   * Null until setRulePackage is called.
   */
  RulePackage rulePackage;

  public AdministrativeTasks_CronDatabaseBackup_Rule() {
  }

  public String getName() {
    return "CronDatabaseBackup";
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
