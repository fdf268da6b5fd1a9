/*
 * Action of the scheduled backup rule; run ignores its facts and asks the "persistentEntityStore"
 * bean to back itself up. Any Throwable from the lookup, the cast or the backup is caught. It is
 * then reported to each user in the backup config's "notifiedUsers" through notifyBackupStatus. A
 * successful backup notifies no one here.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.database.BerkeleyDbEntityStore;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.EntityStore;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.Map;

import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.WorkingMemory;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class AdministrativeTasks_CronDatabaseBackup_Then implements Then {

  Rule rule;

  public AdministrativeTasks_CronDatabaseBackup_Then(Rule rule) {
    this.rule = rule;
  }

  public void run(Map<String, Object> namedFacts, final WorkingMemory workingMemory) {

    try {
      // The cast to BerkeleyDbEntityStore throws ClassCastException for any other store type, and
      // the catch reports that like a failed backup.
      BerkeleyDbEntityStore persistentStore = (BerkeleyDbEntityStore) (EntityStore) ServiceLocator.getBean("persistentEntityStore");
      persistentStore.backup();
    } catch (Throwable t) {
      // Users are notified only on failure, and an exception thrown while notifying escapes run.
      for (Entity user : new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(DatabaseBackupConfigImpl.getInstance(), "notifiedUsers"))) {
        ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).notifyBackupStatus(t, user);
      }
    }
  }

  public Rule getRule() {
    return rule;
  }

}
