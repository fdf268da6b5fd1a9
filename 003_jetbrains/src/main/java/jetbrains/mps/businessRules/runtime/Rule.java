package jetbrains.mps.businessRules.runtime;

/**
 * A named rule in a settable RulePackage, joining a When condition with a Then action.
 */
public interface Rule {
  public String getName();

  public RulePackage getRulePackage();

  public void setRulePackage(RulePackage rulePackage);

  public When getWhen();

  public Then getThen();
}
