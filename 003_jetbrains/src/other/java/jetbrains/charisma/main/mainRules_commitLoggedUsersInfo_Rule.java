/*
 * Defines the commitLoggedUsersInfo rule by pairing its condition (When) and its action (Then).
 * Both objects are built as fields at construction, each holding this rule as its back reference.
 * The rule package stays null until setRulePackage is called, so getRulePackage returns null
 * before that.
 */
package jetbrains.charisma.main;

public class mainRules_commitLoggedUsersInfo_Rule implements jetbrains.mps.businessRules.runtime.Rule {
  /**
   * Field initializers run before the constructor body, so the when and then objects exist as soon
   * as construction finishes.
   */
  jetbrains.mps.businessRules.runtime.When when = new jetbrains.charisma.main.mainRules_commitLoggedUsersInfo_OnScheduleWhen(this);
  jetbrains.mps.businessRules.runtime.Then then = new jetbrains.charisma.main.mainRules_commitLoggedUsersInfo_Then(this);
  /**
   * Set only through setRulePackage; the field has no default value.
   */
  jetbrains.mps.businessRules.runtime.RulePackage rulePackage;

  public mainRules_commitLoggedUsersInfo_Rule() {
    super();
  }

  public String getName() {
    return "commitLoggedUsersInfo";
  }

  public jetbrains.mps.businessRules.runtime.RulePackage getRulePackage() {
    return this.rulePackage;
  }

  public void setRulePackage(jetbrains.mps.businessRules.runtime.RulePackage rulePackage) {
    this.rulePackage = rulePackage;
  }

  public jetbrains.mps.businessRules.runtime.When getWhen() {
    return this.when;
  }

  public jetbrains.mps.businessRules.runtime.Then getThen() {
    return this.then;
  }

}
