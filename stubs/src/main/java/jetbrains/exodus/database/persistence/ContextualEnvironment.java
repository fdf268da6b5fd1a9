// Stand-in for the entity store library: a key-value environment in a directory (bean: location). Named stores are files
// "<name>.store"; a Lucene index may share the directory (subdirectory "lucene").
package jetbrains.exodus.database.persistence;

import java.io.File;
import jetbrains.exodus.env.Environment;
import jetbrains.exodus.env.EnvironmentConfig;
import jetbrains.exodus.exceptions.ExodusException;

public class ContextualEnvironment implements Environment {
  private String location;
  private final EnvironmentConfig config = new EnvironmentConfig();
  private int gcSuspended;

  public ContextualEnvironment() {
  }

  public ContextualEnvironment(String location) {
    setLocation(location);
  }

  public void setLocation(String location) {
    this.location = location;
    File dir = new File(location);
    if (!(dir.isDirectory()) && !(dir.mkdirs())) {
      throw new ExodusException("Can't create " + dir);
    }
  }

  public String getLocation() {
    return location;
  }

  public EnvironmentConfig getEnvironmentConfig() {
    return config;
  }

  public Transaction beginTransaction() {
    return new Transaction() {
      public boolean flush() {
        return true;
      }

      // Commit and abort do nothing here. Each Store change is already in its file, so an abort
      // undoes nothing, unlike the library's transactions.
      public boolean commit() {
        return true;
      }

      public void abort() {
      }
    };
  }

  public Store openStore(String name, StoreConfiguration config, Transaction txn, boolean creationRequired) {
    File file = new File(location, name + ".store");
    if (!(creationRequired) && !(file.exists())) {
      return null;
    }
    return new Store(name, file);
  }

  public <T> T computeInTransaction(TransactionalComputable<T> computable) {
    Transaction txn = beginTransaction();
    try {
      return computable.compute(txn);
    } finally {
      txn.commit();
    }
  }

  public void executeInTransaction(TransactionalExecutable executable) {
    Transaction txn = beginTransaction();
    try {
      executable.execute(txn);
    } finally {
      txn.commit();
    }
  }

  /**
   * Deletes every store and index file of the environment.
   */
  public synchronized void clear() {
    delete(new File(location), false);
  }

  private static void delete(File file, boolean self) {
    File[] children = file.listFiles();
    if (children != null) {
      for (File child : children) {
        delete(child, true);
      }
    }
    if (self) {
      file.delete();
    }
  }

  public long getDiskUsage() {
    return jetbrains.exodus.util.IOUtil.getDirectorySize(new File(location), "", true);
  }

  public synchronized void suspendGC() {
    gcSuspended++;
  }

  public synchronized void resumeGC() {
    if (gcSuspended > 0) {
      gcSuspended--;
    }
  }

  public void close() {
  }
}
