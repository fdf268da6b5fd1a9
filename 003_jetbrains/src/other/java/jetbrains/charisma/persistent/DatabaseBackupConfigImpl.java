/*
 * Provides the behaviour for the DatabaseBackupConfig entity, which is kept as a single shared
 * record. getInstance caches one entity in a static field. If the store has no such entity,
 * getInstance creates it in its own transient session while the caller's session is suspended. The
 * cron accessors read and write the entity's cronExpression property, and
 * getOrCreateCronExpression fills in a default when none is stored. rescheduleBackup asks the
 * backup schedule bean to reschedule.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.database.BasePersistentClass;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import jetbrains.mps.businessRules.runtime.cron.CustomScheduleLiteral;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

public class DatabaseBackupConfigImpl extends BasePersistentClass {
  /**
   * Cached entity shared by all threads and callers. It stays null until getInstance finds or
   * creates one, and clearInstance sets it back to null.
   */
  private static Entity config = null;
  /**
   * Lock for the slow path of getInstance, so only one thread queries for or creates the entity.
   */
  private static Object syncObject = new Object();

  public void run() {
    // Registers this object under "DatabaseBackupConfig" so lookups of that persistent class
    // resolve to it.
    DnqUtils.setPersistentClassInstance("DatabaseBackupConfig", this);
  }

  public String getOrCreateCronExpression(Entity config) {
    String cron = (String)PrimitiveAssociationSemantics.get(config, "cronExpression", String.class, null);
    // Reading has a side effect: a null or empty value is replaced by the default, which is
    // written back to the entity. The default is a seconds-first cron that fires at 09:00:00 every
    // day.
    if (StringUtils.isEmpty(cron)) {
      cron = "0 0 9 * * ?";
      PrimitiveAssociationSemantics.set(config, "cronExpression", cron, String.class);
    }
    return cron;
  }

  public void setCronExpression(String cronExpression, Entity config) {
    PrimitiveAssociationSemantics.set(config, "cronExpression", cronExpression, String.class);
  }

  public void rescheduleBackup(Entity config) {
    // This method never touches the entity. It fetches the schedule bean by name and leaves the
    // rescheduling to that bean.
    CustomScheduleLiteral schedule = (CustomScheduleLiteral)ServiceLocator.getBean("AdministrativeTasks_CronDatabaseBackup_CustomSchedule");
    schedule.reschedule();
  }

  /**
   * Reuses the given entity, or creates a new one in the current transient session. It sets no
   * properties.
   */
  private static Entity constructor(Entity _entity) {
   Entity config;
    if(EntityOperations.equals(_entity, null)) {
      config = DnqUtils.getCurrentTransientSession().newEntity("DatabaseBackupConfig");
    } else {
      config = _entity;
    }
    return config;
  }

  public static Entity getInstance() {
    // Unlocked check for the fast path once the cache is filled. The check is repeated inside the
    // lock because another thread may have filled the cache while this one waited.
    if (EntityOperations.equals(config, null)) {
      synchronized (syncObject) {
        if (EntityOperations.equals(config, null)) {
          // Takes the first DatabaseBackupConfig in the store, or null if there is none.
          config = QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "DatabaseBackupConfig", new QueryTree.GetAll()));
          if (EntityOperations.equals(config, null)) {
            TransientStoreSession outerSession = DnqUtils.getCurrentTransientSession();
            if (outerSession != null) {
              // The caller's session is suspended so that creating the entity commits on its own,
              // apart from the caller's transaction.
              TransientStoreUtil.suspend(outerSession);
            }
            try {
              TransientStoreSession txSession = DnqUtils.beginTransientSession("getInstance_0", false);
              try {
                config = constructor(null);
                // Flushes the new entity within the dedicated session before it ends.
                DnqUtils.getCurrentTransientSession().intermediateCommit();
              } catch (Throwable e) {
                TransientStoreUtil.abort(e, txSession);
                throw new RuntimeException("Actual throws is inside about.");
              } finally {
                TransientStoreUtil.commit(txSession);
              }
            } finally {
              if (outerSession != null) {
                // Runs even when creation fails, so the caller always gets its own session back.
                DnqUtils.resumeTransientSession(outerSession);
              }
            }
          }
        }
      }
    }
    return config;
  }

  public static void clearInstance() {
    // The next getInstance call queries the store again.
    config = null;
  }
}
