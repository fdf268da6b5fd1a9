// Stand-in for the entity store library: what to back up and where, and the state of the running backup (bean: store,
// backupPath, backupNamePrefix, backupToZip).
package jetbrains.exodus.util;

import jetbrains.exodus.entitystore.PersistentEntityStoreImpl;

public class BackupBean {
  private PersistentEntityStoreImpl store;
  private String backupPath;
  private String backupNamePrefix = "";
  private boolean backupToZip = true;
  private volatile long backupStartTicks;
  private volatile Throwable backupException;

  public BackupBean() {
  }

  public BackupBean(PersistentEntityStoreImpl store) {
    this.store = store;
  }

  public PersistentEntityStoreImpl getStore() {
    return store;
  }

  public void setStore(PersistentEntityStoreImpl store) {
    this.store = store;
  }

  public String getBackupPath() {
    return backupPath;
  }

  public void setBackupPath(String backupPath) {
    this.backupPath = backupPath;
  }

  public String getBackupNamePrefix() {
    return backupNamePrefix;
  }

  public void setBackupNamePrefix(String backupNamePrefix) {
    this.backupNamePrefix = backupNamePrefix;
  }

  public boolean getBackupToZip() {
    return backupToZip;
  }

  public void setBackupToZip(boolean backupToZip) {
    this.backupToZip = backupToZip;
  }

  public long getBackupStartTicks() {
    return backupStartTicks;
  }

  public void setBackupStartTicks(long backupStartTicks) {
    this.backupStartTicks = backupStartTicks;
  }

  public Throwable getBackupException() {
    return backupException;
  }

  public void setBackupException(Throwable backupException) {
    this.backupException = backupException;
  }
}
