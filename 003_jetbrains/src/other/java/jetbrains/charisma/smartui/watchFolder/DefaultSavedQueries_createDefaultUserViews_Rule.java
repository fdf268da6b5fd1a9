/*
 * Rule named "createDefaultUserViews" that pairs this package's InstantWhen and Then. Each part is
 * built with this rule as its owner. The rule package stays null until setRulePackage is called.
 */
package jetbrains.charisma.smartui.watchFolder;

import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.RulePackage;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.When;

public class DefaultSavedQueries_createDefaultUserViews_Rule implements Rule {
  When when = new DefaultSavedQueries_createDefaultUserViews_InstantWhen(this);
  Then then = new DefaultSavedQueries_createDefaultUserViews_Then(this);
  RulePackage rulePackage;

  public DefaultSavedQueries_createDefaultUserViews_Rule() {
  }

  public String getName() {
    return "createDefaultUserViews";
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
