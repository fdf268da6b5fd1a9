/*
 * Binds the name watchNewSuccessfulBuild to its scheduled When and its Then. Both parts are built
 * when the rule is constructed and receive this rule as a back-reference. rulePackage stays null
 * until setRulePackage is called.
 */
package jetbrains.charisma.teamcity.persistence;

import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.RulePackage;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.When;

public class TeamcityIntegration_watchNewSuccessfulBuild_Rule implements Rule {
  When when = new TeamcityIntegration_watchNewSuccessfulBuild_OnScheduleWhen(this);
  Then then = new TeamcityIntegration_watchNewSuccessfulBuild_Then(this);
  RulePackage rulePackage;

  public String getName() {
    return "watchNewSuccessfulBuild";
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
