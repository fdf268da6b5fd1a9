/*
 * Persistent-class behaviour for the TeamcityServerSettings entity, which holds the cron
 * expression that drives the scheduled build-watching rule. getOrCreateCronExpression stores an
 * hourly default the first time it finds no value. setCronExpression stores a new value, flushes
 * and reschedules. On a runtime failure it restores the previous value, flushes and reschedules
 * again, then rethrows.
 */
package jetbrains.charisma.teamcity.persistence;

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

public class TeamcityServerSettingsImpl extends BasePersistentClassImpl {

  private static String __ENTITY_TYPE__ = "TeamcityServerSettings";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }



  @Override
  protected Entity _constructor(String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    return entity;
  }

  public String getOrCreateCronExpression(final Entity entity) {
    // Wrappers._T holds the value so the anonymous transaction body can assign the default to it.
    final Wrappers._T<String> result = new Wrappers._T<String>((String) PrimitiveAssociationSemantics.get(entity, "cronExpression", String.class, null));
    // Both null and the empty string count as missing, so either one leads to the default being
    // stored.
    if (isEmpty_3n8813_a0b0c(result.value)) {
      // runNew performs the write in its own new transaction rather than in the caller's.
      _Txn.runNew(new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          result.value = "0 0 * * * ?"; // default value - every hour
          PrimitiveAssociationSemantics.set(entity, "cronExpression", result.value, String.class);
        }
      });
    }
    return result.value;
  }

  public void setCronExpression(final String cronExpression, final Entity entity) {
    final String oldCron = (String) PrimitiveAssociationSemantics.get(entity, "cronExpression", String.class, null);
    // The new value is set first; oldCron keeps the previous one for the rollback below.
    PrimitiveAssociationSemantics.set(entity, "cronExpression", cronExpression, String.class);
    try {
      // The flush happens before reschedule, so the new value is stored when the schedule is
      // rebuilt.
      DnqUtils.getCurrentTransientSession().flush();
      ((TeamcityServerSettingsImpl) DnqUtils.getPersistentClassInstance(entity, "TeamcityServerSettings")).reschedule(entity);
      SecurityLog.info("Teamcity cron expression changed to: " + cronExpression);
    } catch (RuntimeException e) {
      PrimitiveAssociationSemantics.set(entity, "cronExpression", oldCron, String.class);
      DnqUtils.getCurrentTransientSession().flush();
      ((TeamcityServerSettingsImpl) DnqUtils.getPersistentClassInstance(entity, "TeamcityServerSettings")).reschedule(entity);
      throw e;
    }
  }

  /**
   * The schedule is rebuilt through the bean named
   * TeamcityIntegration_watchNewSuccessfulBuild_CustomSchedule; the entity argument is not read.
   */
  public void reschedule(Entity entity) {
    ((CustomScheduleLiteral) ServiceLocator.getBean("TeamcityIntegration_watchNewSuccessfulBuild_CustomSchedule")).reschedule();
  }

  public static Entity constructor() {
    return ((TeamcityServerSettingsImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  /**
   * Only null or zero length count as empty; a whitespace-only string such as " " is kept as the
   * expression.
   */
  public static boolean isEmpty_3n8813_a0b0c(String text) {
    return text == null || text.length() == 0;
  }
}
