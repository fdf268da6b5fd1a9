/*
 * Binds the "newComment" rule to AutoWatch_newComment_InstantWhen, which picks a changed
 * IssueComment as "c", and to AutoWatch_newComment_Then, which acts on it. Both receive this rule,
 * and setRulePackage links the owning package.
 */
package jetbrains.charisma.persistent;

import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.RulePackage;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.When;

public class AutoWatch_newComment_Rule implements Rule {

  When when = new AutoWatch_newComment_InstantWhen(this);
  Then then = new AutoWatch_newComment_Then(this);

  RulePackage rulePackage;

  public AutoWatch_newComment_Rule() {
  }

  public String getName() {
    return "newComment";
  }

  public RulePackage getRulePackage() {
    return rulePackage;
  }


  public void setRulePackage(RulePackage aRulePackage) {
    this.rulePackage = aRulePackage;
  }

  public When getWhen() {
    return when;
  }

  public Then getThen() {
    return then;
  }
  
}
