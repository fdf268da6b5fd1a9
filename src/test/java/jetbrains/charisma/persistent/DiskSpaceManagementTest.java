/*
 * Runs the actions of two administrative rules directly inside the test's own transactions instead
 * of waiting for the scheduler, and reads their results from the disk space management bean and
 * the store. backupSizeCounted isolates the backups' share of the occupied space by setting the
 * backup location, running the invalidation rule and subtracting the sizes of the store, blobs and
 * text index. The usable-space test pauses the scheduled job and seeds 35 old readings, so that
 * both the new reading and the pruning can be seen.
 */
package jetbrains.charisma.persistent;

import java.io.File;
import java.nio.file.Files;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import jetbrains.charisma.standalone.ProgramServer;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.exodus.textindex.TextIndexManager;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.Scheduler;

/**
 * The housekeeping jobs that recompute the occupied storage (store, text index, blobs and
 * the backups) and record the usable disk space.
 */
public class DiskSpaceManagementTest {
  @BeforeClass
  public static void start() throws Exception {
    ProgramServer.startWithBeans();
  }

  /**
   * The occupied space counts the backups in the folder the backup settings name: an absolute
   * one, or a relative one under the store location, where the backups are made.
   */
  @Test
  public void storageSizeCountsTheBackupsOfTheBackupSettings() throws Exception {
    // A single 1000-byte file in an absolute folder; exactly 1000 must be counted.
    File absolute = Files.createTempDirectory("backups").toFile();
    Files.write(new File(absolute, "a.zip").toPath(), new byte[1000]);
    Assert.assertEquals(1000, backupSizeCounted(absolute.getAbsolutePath()));

    // The store's location is the base that relative backup paths are resolved against.
    final String location = ((PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore")).getLocation();
    File relative = new File(location, "relative-backups");
    relative.mkdirs();
    Files.write(new File(relative, "b.zip").toPath(), new byte[500]);
    // Given as "relative-backups", only b.zip's 500 bytes count, so the absolute folder from
    // before is no longer counted once the setting changes.
    Assert.assertEquals(500, backupSizeCounted("relative-backups"));
  }

  /**
   * Sums the sizes of the store, its blobs and the text index as they are read right now.
   */
  private static long storeSize() {
    PersistentEntityStore store = (PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore");
    return store.getStoreSize() + store.getBlobsSize() + ((TextIndexManager) ServiceLocator.getBean("textIndexManager")).getStoreSize();
  }

  /**
   * The occupied space the job computes less that of the store, text index and blobs.
   */
  private static long backupSizeCounted(final String backupLocation) {
    return _Txn.eval(new _FunctionTypes._return_P0_E0<Long>() {
      public Long invoke() {
        PrimitiveAssociationSemantics.set((Entity) ServiceLocator.getBean("databaseBackupConfig"), "backupLocation", backupLocation, String.class);
        // Runs the rule's action directly with null arguments, in the same transaction and after
        // the new backup location is set, so the job sees that location.
        new AdministrativeTasks_InvalidateStorageAndBackupSize_Rule().getThen().run(null, null);
        // The difference is the backups' share only while storeSize reads the same sizes the job
        // used.
        return ((DiskSpaceManagement) ServiceLocator.getBean("diskSpaceManagement")).getStorageSize() - storeSize();
      }
    });
  }

  /**
   * Each run records the usable space of the store's disk, keeps the 30 newest earlier readings
   * and clears the time-to-exhaust estimate when there is no shortage.
   */
  @Test
  public void usableSpaceReadingsAreRecordedAndPruned() throws Exception {
    // the scheduler's own runs of the job would add readings of their own
    ((Scheduler) ServiceLocator.getBean("quartzScheduler")).pauseJob("AdministrativeTasks.VerifyUsableSpace", Scheduler.DEFAULT_GROUP);
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Removes every earlier reading, so the counts below start from zero.
        for (Entity reading : QueryOperations.queryGetAll("FreeDiskSpaceMeterage")) {
          EntityOperations.remove(reading);
        }
        // Seeds 35 readings with freeDiskSpace 0 to 34 and when 1000 to 1034; keeping the 30
        // newest leaves when 1005 to 1034, and with the new reading that makes 31.
        for (int i = 0; i < 35; i++) {
          Entity old = FreeDiskSpaceMeterageImpl.constructor(i);
          PrimitiveAssociationSemantics.set(old, "when", Long.valueOf(1000L + i));
        }
        // A nonzero estimate, so clearing it to 0 can be seen.
        PrimitiveAssociationSemantics.set((Entity) ServiceLocator.getBean("databaseBackupConfig"), "timeToExhaustDisk", 5L, Long.class);
      }
    });
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Runs in its own transaction after the seed is committed, and the result is read in a
        // third one.
        new AdministrativeTasks_VerifyUsableSpace_Rule().getThen().run(null, null);
      }
    });
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Sorted by when in ascending order, so the first reading is the oldest one kept, with
        // freeDiskSpace 5, and the last is the new reading.
        Iterable<Entity> readings = QueryOperations.query(QueryOperations.queryGetAll("FreeDiskSpaceMeterage"), "FreeDiskSpaceMeterage", new SortByProperty(null, "when", true));
        Assert.assertEquals(31, QueryOperations.getSize(readings));
        Assert.assertEquals(Long.valueOf(5), PrimitiveAssociationSemantics.get(QueryOperations.getFirst(readings), "freeDiskSpace", Long.class, null));
        long usable = ((PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore")).getUsableSpace();
        // The new reading must be within 100,000,000 bytes of the usable space read now, because
        // disk usage can change between the job and this read.
        Assert.assertEquals(usable, (double) PrimitiveAssociationSemantics.get(QueryOperations.getLast(readings), "freeDiskSpace", Long.class, null), 100000000);
        // The cleared estimate is checked only when more than 1,000,000,000 bytes are usable.
        if (usable > 1000000000) {
          Assert.assertEquals(Long.valueOf(0), PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("databaseBackupConfig"), "timeToExhaustDisk", Long.class, null));
        }
      }
    });
  }
}
