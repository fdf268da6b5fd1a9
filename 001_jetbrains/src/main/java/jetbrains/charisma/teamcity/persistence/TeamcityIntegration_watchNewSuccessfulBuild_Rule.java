/*
 * Rule named watchNewSuccessfulBuild that pairs the schedule-driven When with the
 * server-processing Then. Both parts are built with a back reference to this rule.
 */
package jetbrains.charisma.teamcity.persistence;

import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.RulePackage;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.When;

public class TeamcityIntegration_watchNewSuccessfulBuild_Rule implements Rule {

  /**
   * These initializers run before the constructor body. The When and Then only store the reference
   * they receive, so passing this here is enough.
   */
  When when = new TeamcityIntegration_watchNewSuccessfulBuild_OnScheduleWhen(this);
  Then then = new TeamcityIntegration_watchNewSuccessfulBuild_Then(this);
  /**
   * This stays null until setRulePackage is called, so getRulePackage returns null before the rule
   * is registered.
   */
  RulePackage rulePackage;

  public TeamcityIntegration_watchNewSuccessfulBuild_Rule() {
  }

  public String getName() {
    return "watchNewSuccessfulBuild";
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
