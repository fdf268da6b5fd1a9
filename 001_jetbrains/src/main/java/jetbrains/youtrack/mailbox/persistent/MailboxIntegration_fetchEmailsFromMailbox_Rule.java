/*
 * Ties together the scheduled fetch rule named "fetchEmailsFromMailbox". Its schedule condition
 * yields every mailbox, and its action handles each one; both parts are created with this rule so
 * they can reach it back.
 */
package jetbrains.youtrack.mailbox.persistent;

import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.RulePackage;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.When;

public class MailboxIntegration_fetchEmailsFromMailbox_Rule implements Rule {
  /**
   * Both parts are built when the field is set and receive this rule, so getRule on either returns
   * this object.
   */
  When when = new MailboxIntegration_fetchEmailsFromMailbox_OnScheduleWhen(this);

  Then then = new MailboxIntegration_fetchEmailsFromMailbox_Then(this);

  /**
   * Stays null until setRulePackage is called by the rule engine.
   */
  RulePackage rulePackage;

  public String getName() {
    return "fetchEmailsFromMailbox";
  }

  public RulePackage getRulePackage() {
    return this.rulePackage;
  }

  @Override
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
