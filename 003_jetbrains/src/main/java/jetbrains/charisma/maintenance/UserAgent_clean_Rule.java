/*
 * Binds the clean rule's schedule-driven When and its Then into one Rule named "clean". Both are
 * built during field initialisation with this rule passed in, so getRule on either returns it.
 */
package jetbrains.charisma.maintenance;

import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.RulePackage;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.When;

public class UserAgent_clean_Rule implements Rule {

  When when = new UserAgent_clean_OnScheduleWhen(this);
  Then then = new UserAgent_clean_Then(this);
  /**
   * Stays null until setRulePackage is called.
   */
  RulePackage rulePackage;


  public String getName() {
    return "clean";
  }

  public RulePackage getRulePackage() {
    return rulePackage;
  }

  public void setRulePackage(final RulePackage rulePackage) {
    this.rulePackage = rulePackage;
  }

  public When getWhen() {
    return when;
  }

  public Then getThen() {
    return then;
  }

}
