/*
 * Supplies the cron schedule for the mailbox fetch rule. It reads the expression from the
 * mailboxSettings entity on every call, creating it if absent, so changes to the settings take
 * effect when the schedule asks for it next.
 */
package jetbrains.youtrack.mailbox.persistent;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.businessRules.runtime.cron.CustomScheduleLiteral;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class MailboxIntegration_fetchEmailsFromMailbox_CustomScheduleLiteralImpl extends CustomScheduleLiteral {
  /**
   * Looks up the mailboxSettings bean on each call rather than caching it, so the result always
   * reflects the current settings entity.
   */
  private static _FunctionTypes._return_P0_E0<? extends String> CRON_EXPRESSION_CALCULATOR = new _FunctionTypes._return_P0_E0<String>() {
    public String invoke() {
      return ((MailboxSettingsImpl) DnqUtils.getPersistentClassInstance(((Entity) ServiceLocator.getBean("mailboxSettings")), "MailboxSettings")).getOrCreateCronExpression(((Entity) ServiceLocator.getBean("mailboxSettings")));
    }
  };

  public String getCronExpression() {
    return CRON_EXPRESSION_CALCULATOR.invoke();
  }
}
