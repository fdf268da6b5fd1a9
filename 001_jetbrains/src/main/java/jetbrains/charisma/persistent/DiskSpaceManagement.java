/*
 * Tracks how much disk space the application data uses. The total is the sum of the entity store,
 * the text index and the backup folder, plus blob storage once a measurement has run. invalidate()
 * does the slow measurement and stores the results in volatile fields, so getStorageSize() on
 * another thread reads the latest values. Until invalidate() has run once, getStorageSize()
 * returns 0.
 */
package jetbrains.charisma.persistent;

import java.io.File;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.exodus.textindex.TextIndexManager;
import jetbrains.exodus.util.IOUtil;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeArithmetics;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DiskSpaceManagement {

  protected static Log log = LogFactory.getLog(DiskSpaceManagement.class);

  /**
   * Sum of the entity store size and the text index size, set by invalidate().
   */
  private volatile long storageSize;
  private volatile long backupSize = 0L;
  /**
   * Becomes true after the first invalidate(). From then on, getStorageSize() also asks the store
   * for its current blob size on each call.
   */
  private volatile boolean onceInvalidated;

  public DiskSpaceManagement() {
    this.storageSize = 0;
    onceInvalidated = false;
  }

  public long getStorageSize() {
    // Blob size is not cached: it is fetched on every call after the first measurement.
    long result = this.storageSize + this.backupSize;
    if (onceInvalidated) {
      result += ((PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore")).getBlobsSize();
    }
    return result;
  }

  public void invalidate() {
    final Long started = System.currentTimeMillis();
    PersistentEntityStore store = (PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore");
    if (log.isInfoEnabled()) {
      log.info("Started calculation of occupied disk space for '" + store.getLocation() + "'...");
    }
    this.storageSize = store.getStoreSize() + ((TextIndexManager) ServiceLocator.getBean("textIndexManager")).getStoreSize();
    // A local total, written to the field only once measuring has finished, so readers never see a
    // partial value.
    long backupSize = 0L;
    // The folder the backup settings name is measured, where the backups are made: a relative
    // value resolves against the store location.
    String backupLocation = ServiceLocator.getResolver().parseStringValue("database.backup.location");
    // The backup folder is measured only when the setting is non-empty. Otherwise the backup size
    // is recorded as 0.
    if (backupLocation != null && backupLocation.length() > 0) {
      File dir = ((DatabaseBackupConfigImpl) DnqUtils.getPersistentClassInstance((Entity) ServiceLocator.getBean("databaseBackupConfig"), "DatabaseBackupConfig")).getBackupDirectory((Entity) ServiceLocator.getBean("databaseBackupConfig"));
      if (dir.exists() && dir.isDirectory()) {
        backupSize = IOUtil.getDirectorySize(dir, "", false);
      }
    }

    this.backupSize = backupSize;
    store.getBlobsSize();

    onceInvalidated = true;
    if (log.isInfoEnabled()) {
      long now = System.currentTimeMillis();
      log.info("Occupied disk space calculated for '" + store.getLocation() + "' in " + DateTimeOperations.convert(DateTimeArithmetics.minus(now, started)) + "ms: [" + this.storageSize + "]");
    }
  }
}
