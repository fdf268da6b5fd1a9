/*
 * Runs as a business-rule action that samples the usable space of the persistent entity store and
 * records it as a FreeDiskSpaceMeterage entity. It does nothing when the hosted-mode or test-mode
 * check in ConfigurationUtil is true. Below 1 GB of usable space, it compares the sample with a
 * stored meterage and estimates the time until the disk is full. The estimate goes into
 * timeToExhaustDisk on the databaseBackupConfig entity. Meterages beyond the 30 newest are then
 * removed before the new sample is added.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.WorkingMemory;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class AdministrativeTasks_VerifyUsableSpace_Then implements Then {
  Rule rule;

  public AdministrativeTasks_VerifyUsableSpace_Then(Rule rule) {
    this.rule = rule;
  }

  public void run(final Map<String, Object> namedFacts, WorkingMemory _wm) {
    if (!(ConfigurationUtil.isYoutrackHosted()) && !(ConfigurationUtil.isTestMode())) {
      Entity dbBackupConfig = (Entity)ServiceLocator.getBean("databaseBackupConfig");
      // Reset on every run, so a stale estimate never survives; 0 stays whenever no shrinking
      // trend is found.
      PrimitiveAssociationSemantics.set(dbBackupConfig, "timeToExhaustDisk", 0, Long.class);
      long freeSpace = ((PersistentEntityStore)ServiceLocator.getBean("persistentEntityStore")).getUsableSpace();
      // The threshold is 1,000,000,000 bytes, a decimal gigabyte.
      if (freeSpace < 1000000000) {
        // less than 1GB of usable space left
        Iterable<Entity> meterages = QueryOperations.query(QueryOperations.queryGetAll("FreeDiskSpaceMeterage"), "FreeDiskSpaceMeterage", new SortByProperty(null, "when", true));
        // Takes the first entity of the query sorted by "when" with the sort flag true, which is
        // the opposite flag to the cleanup query below.
        Entity latestMeterage = QueryOperations.getFirst(meterages);
        if (!(EntityOperations.equals(latestMeterage, null))) {
          long latestFreeSpace = (Long)PrimitiveAssociationSemantics.get(latestMeterage, "freeDiskSpace", Long.class, null);
          // Only a drop in space gives an estimate, which also keeps the divisor below above zero.
          if (latestFreeSpace > freeSpace) {
            // disk space reduced
            double timeToExhaustDisk = (double)(System.currentTimeMillis() - (Long)PrimitiveAssociationSemantics.get(latestMeterage, "when", null)) * freeSpace / (latestFreeSpace - freeSpace);
            PrimitiveAssociationSemantics.set(dbBackupConfig, "timeToExhaustDisk", (long)timeToExhaustDisk, Long.class);
          }
        }
      }

      // Skips the first 30 in the flag-false order and deletes the rest; after the constructor
      // call below, up to 31 meterages exist.
      Iterable<Entity> oldMeterages = QueryOperations.skip(QueryOperations.query(QueryOperations.queryGetAll("FreeDiskSpaceMeterage"), "FreeDiskSpaceMeterage", new SortByProperty(null, "when", false)), 30);
      Sequence.fromIterable(oldMeterages).visitAll(new IVisitor<Entity>() {
        public void visit(Entity it) {
          EntityOperations.remove(it);
        }
      });

      FreeDiskSpaceMeterageImpl.constructor(freeSpace);
    }
  }

  public Rule getRule() {
    return rule;
  }
}
