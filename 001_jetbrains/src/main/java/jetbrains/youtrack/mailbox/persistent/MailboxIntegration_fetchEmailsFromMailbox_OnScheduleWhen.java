/*
 * Gives the scheduled fetch rule its facts: every Mailbox entity, each bound under the name "ms"
 * so the rule's action can process them one by one.
 */
package jetbrains.youtrack.mailbox.persistent;

import jetbrains.mps.businessRules.runtime.OnScheduleWhen;
import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class MailboxIntegration_fetchEmailsFromMailbox_OnScheduleWhen implements OnScheduleWhen {

  private static Iterable ONE_FAKE_ELEMENT = Sequence.singleton(new Object());
  /**
   * The rule
   */
  Rule rule;
  public MailboxIntegration_fetchEmailsFromMailbox_OnScheduleWhen(Rule rule) {
    this.rule = rule;
  }

  public Rule getRule() {
    return rule;
  }

  /**
   * Returns all Mailbox entities with no filtering, so whether a mailbox is actually fetched is
   * decided by the rule's action.
   */
  public Iterable findFacts() {
    return QueryOperations.queryGetAll("Mailbox");
  }

  public String getFactName() {
    return "ms";
  }


}
