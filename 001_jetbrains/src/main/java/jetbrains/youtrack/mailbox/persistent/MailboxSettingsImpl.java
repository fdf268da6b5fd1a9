/*
 * Holds the behavior of the MailboxSettings entity, which stores the cron expression for the
 * mailbox fetch schedule. The expression is filled with a default when first read, and the fetch
 * job is rescheduled whenever it is set. run registers this instance under the entity type, and
 * constructor() looks that instance up, so run has to happen before constructor() is used.
 */
package jetbrains.youtrack.mailbox.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.charisma.persistent.SecurityLog;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.businessRules.runtime.cron.CustomScheduleLiteral;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class MailboxSettingsImpl extends BasePersistentClassImpl {

  private static String __ENTITY_TYPE__ = "MailboxSettings";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this); 
  }

  protected Entity _constructor(final String _entityType_) {
    final Entity entity = super._constructor(_entityType_);
    return entity;
  }

  public String getOrCreateCronExpression(final Entity entity) {
    // The value sits in a Wrappers._T holder so that the anonymous transaction body below can
    // replace it.
    final Wrappers._T<String> result = new Wrappers._T<String>(PrimitiveAssociationSemantics.get(entity, "cronExpression", String.class, null));
    if (isEmptyString(result.value)) {
      // The default is written in its own new transaction, so it is stored even when the caller is
      // only reading, and the caller gets the default back.
      _Txn.runNew(new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          result.value = "0 0 * * * ?";
          PrimitiveAssociationSemantics.set(entity, "cronExpression", result.value, String.class);
        }
      });
    }
    return result.value;
  }

  public void setCronExpression(String cronExpression, Entity entity) {
    PrimitiveAssociationSemantics.set(entity, "cronExpression", cronExpression, String.class);
    // The new value is committed before the change is logged and the schedule is rebuilt.
    DnqUtils.getCurrentTransientSession().intermediateCommit();
    SecurityLog.info("Mailbox cron expression changed to: " + cronExpression);
    rescheduleMailbox(entity);
  }

  /**
   * The entity is not used; the fetch schedule bean is looked up by name and rescheduled.
   */
  public void rescheduleMailbox(Entity entity) {
    ((CustomScheduleLiteral) ServiceLocator.getBean("MailboxIntegration_fetchEmailsFromMailbox_CustomSchedule")).reschedule();
  }

  public static Entity constructor() {
    return ((MailboxSettingsImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  /**
   * Both null and "" count as empty, but a whitespace-only string does not.
   */
  public static boolean isEmptyString(String s) {
    return s == null || s.length() == 0;
  }

}
