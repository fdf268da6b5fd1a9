/*
 * Pairs the project-leader When and Then; each gets this rule as a back reference. The rule
 * package stays null until setRulePackage is called.
 */
package jetbrains.charisma.smartui.watchFolder;

import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.RulePackage;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.When;

public class DefaultSavedQueries_createDefaultSavedSearchForNewProjectLeader_Rule implements Rule {
  When when;
  Then then;
  RulePackage rulePackage;
  
  public DefaultSavedQueries_createDefaultSavedSearchForNewProjectLeader_Rule() {
    when = new DefaultSavedQueries_createDefaultSavedSearchForNewProjectLeader_InstantWhen(this);
    then = new DefaultSavedQueries_createDefaultSavedSearchForNewProjectLeader_Then(this);
  }
  
  public String getName() {
    // A fixed name, independent of the class name.
    return "createDefaultSavedSearchForNewProjectLeader";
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
