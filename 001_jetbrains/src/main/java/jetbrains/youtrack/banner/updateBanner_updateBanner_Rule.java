/*
 * Ties the updateBanner rule's scheduled trigger to its reload action; both are created with a
 * reference back to this rule. The rule package is not known at construction and is supplied
 * afterwards through setRulePackage.
 */
package jetbrains.youtrack.banner;

import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.RulePackage;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.When;

public class updateBanner_updateBanner_Rule implements Rule {
  /**
   * Field initializers run before the constructor body, so trigger and action exist as soon as the
   * rule is created.
   */
  When when = new updateBanner_updateBanner_OnScheduleWhen(this);
  Then then = new updateBanner_updateBanner_Then(this);
  RulePackage rulePackage;

  public updateBanner_updateBanner_Rule() {
  }

  public String getName() {
    return "updateBanner";
  }

  public RulePackage getRulePackage() {
    return this.rulePackage;
  }

  public void setRulePackage(RulePackage rulePackage) {
    this.rulePackage = rulePackage;
  }

  public When getWhen() {
    return this.when;
  }

  public Then getThen() {
    return this.then;
  }
}
