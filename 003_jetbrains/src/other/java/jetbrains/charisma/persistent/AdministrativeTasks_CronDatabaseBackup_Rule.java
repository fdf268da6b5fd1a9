/*
 * Assembles the CronDatabaseBackup rule. The instance initializer builds its scheduled condition
 * and its action, passing each a back-reference to this rule, so both exist as soon as the rule is
 * constructed. rulePackage stays null until setRulePackage is called.
 */
package jetbrains.charisma.persistent;

import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.RulePackage;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.When;

public class AdministrativeTasks_CronDatabaseBackup_Rule implements Rule {

  When when;
  Then then;
  RulePackage rulePackage;

  {
    when = new AdministrativeTasks_CronDatabaseBackup_OnScheduleWhen(this);
    then = new AdministrativeTasks_CronDatabaseBackup_Then(this);
  }

  public String getName() {
    return "CronDatabaseBackup";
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
