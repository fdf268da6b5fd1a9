/*
 * Runs the action of a business rule that fetches mail for the mailbox bound to the fact named
 * "ms". On a non-hosted installation it processes the mailbox whenever the rule fires. On a hosted
 * one it does so only when the mailbox reports that its next fetch is allowed. Any Throwable is
 * caught and logged with the mailbox URL, so it never leaves run.
 */
package jetbrains.youtrack.mailbox.persistent;

import java.util.Map;

import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.WorkingMemory;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MailboxIntegration_fetchEmailsFromMailbox_Then implements Then {
  protected static Log log = LogFactory.getLog(MailboxIntegration_fetchEmailsFromMailbox_Then.class);

  Rule rule;

  public MailboxIntegration_fetchEmailsFromMailbox_Then(Rule rule) {
    this.rule = rule;
  }

  public void run(Map<String, Object> namedFacts, WorkingMemory workingMemory) {
    try {
      // Each call casts the fact to the "Mailbox" entity type and reaches its behavior through the
      // MailboxImpl instance registered for that type.
      if (!ConfigurationUtil.isYoutrackHosted() || ((MailboxImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(namedFacts.get("ms"), "Mailbox"), "Mailbox")).nextFetchIsAllowed(DnqUtils.cast(namedFacts.get("ms"), "Mailbox"))) {
        ((MailboxImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(namedFacts.get("ms"), "Mailbox"), "Mailbox")).process(DnqUtils.cast(namedFacts.get("ms"), "Mailbox"));
      }
    } catch (Throwable t) {
      if (log.isErrorEnabled()) {
        // The message is built with getUrl on the same fact, so a fact that cannot be resolved can
        // throw again here.
        log.error("Error while processing MailServer [" + ((MailboxImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(namedFacts.get("ms"), "Mailbox"), "Mailbox")).getUrl(DnqUtils.cast(namedFacts.get("ms"), "Mailbox")) + "]", t);
      }
    }
  }

  public Rule getRule() {
    return rule;
  }
}
