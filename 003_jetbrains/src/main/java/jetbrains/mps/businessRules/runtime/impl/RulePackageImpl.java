/*
 * Named list of rules that links each rule back to its package when the list is set.
 */
package jetbrains.mps.businessRules.runtime.impl;

import java.util.List;

import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.RulePackage;

/**
 * Bean for one package of generated rules (e.g. "IssueTouch"): the ruleSelector bean takes a list
 * of these, and hands itself to each of its rules through setRulePackage.
 */
public class RulePackageImpl implements RulePackage {
  private String name;
  private List<Rule> rules;

  public RulePackageImpl() {
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public List<Rule> getRules() {
    return rules;
  }

  public void setRules(List<Rule> rules) {
    this.rules = rules;
    // Every rule in the list is pointed at this package, and a null list throws here. Rules added
    // to the list after this call get no back-link.
    for (Rule rule : rules) {
      rule.setRulePackage(this);
    }
  }
}
