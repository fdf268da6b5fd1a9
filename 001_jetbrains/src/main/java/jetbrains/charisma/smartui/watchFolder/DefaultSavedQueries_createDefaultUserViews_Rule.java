/*
 * Pairs the new-user When and Then, each holding this rule as a back reference. The rule package
 * is null until setRulePackage is called.
 */
package jetbrains.charisma.smartui.watchFolder;

import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.RulePackage;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.When;

public class DefaultSavedQueries_createDefaultUserViews_Rule implements Rule {
  When when;
  Then then;
  RulePackage rulePackage;
  
  public DefaultSavedQueries_createDefaultUserViews_Rule() {
    when = new DefaultSavedQueries_createDefaultUserViews_InstantWhen(this);
    then = new DefaultSavedQueries_createDefaultUserViews_Then(this);
  }
  
  public String getName() {
    return "createDefaultUserViews";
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
