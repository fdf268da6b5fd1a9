/*
 * Boots only the store and backup Spring configurations, pointed by system properties at a fresh
 * temporary store and a backup location, then makes backups through the async backup bean and
 * checks them with DatabaseBackupConfigImpl's listing and deletion. backupNow copies the backup
 * settings onto the backup bean inside a transaction, starts the backup, and polls the bean until
 * no backup is in progress. The service locator is global, so each test starts its own context and
 * the After method closes it. A test may also close and restart the context partway through to
 * open a restored store.
 */
package jetbrains.charisma.main;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import jetbrains.charisma.persistent.DatabaseBackupConfigImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.BackupBean;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ClasspathXmlServiceLocator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

/**
 * Backups made by the program's backup bean (the backup and export pages' "backup now", behind
 * their licence disk-space check) with the backup settings: listed, opened as a store, deleted.
 */
public class AsyncBackupBeanTest {
  /**
   * The shared store configuration, plus a test configuration from this test's package.
   */
  private static final String[] CONFIGS = {
      "classpath:jetbrains-spring-configuration/storeConfiguration.xml",
      "classpath:jetbrains/charisma/main/backupTestConfiguration.xml"};

  @After
  public void stop() {
    // Closes the context each test started, so the next test's start can create a new one from its
    // own system properties.
    ServiceLocator.close();
  }

  @Test
  public void backupIsListedRestoredAndDeleted() throws Exception {
    // A fresh temporary root for each test, so backups from other tests never enter the counts.
    File root = Files.createTempDirectory("backup").toFile();
    File backupDir = new File(root, "backups");
    // An absolute backup path, placed beside the store folder db and not inside it.
    start(new File(root, "db"), backupDir.getAbsolutePath());
    final File backup = backupNow(false);
    Assert.assertEquals(1, backupCount());
    Assert.assertEquals(backupDir, backup.getParentFile());
    // Without the zip setting the backup is a gzip tar, which is how unpack reads any name not
    // ending in .zip.
    Assert.assertTrue(backup.getName().endsWith(".tar.gz"));
    // The first store must be closed before a store is opened on the restored folder.
    ServiceLocator.close();

    File restored = new File(root, "restored");
    unpack(backup, restored);
    // The restored store uses the same backup location, so the backup made from the original store
    // is still listed and can be deleted.
    start(restored, backupDir.getAbsolutePath());
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity config = (Entity) ServiceLocator.getBean("databaseBackupConfig");
        // The cron expression that backupNow set before the backup was taken is found in the
        // restored store, so the backup holds that transaction's data.
        Assert.assertEquals("0 0 3 * * ?", PrimitiveAssociationSemantics.get(config, "cronExpression", String.class, null));
        // Deleting by file name answers true the first time and false once the file is gone.
        Assert.assertTrue(DatabaseBackupConfigImpl.deleteBackup(backup.getName()));
        Assert.assertFalse(DatabaseBackupConfigImpl.deleteBackup(backup.getName()));
        Assert.assertEquals(0, backupCount());
      }
    });
  }

  /**
   * A relative backup location is a folder in the store location: the backup leaves it out.
   */
  @Test
  public void backupInStoreLocationHoldsNoBackups() throws Exception {
    File store = Files.createTempDirectory("backup").toFile();
    // A relative location: the parent check below shows it is resolved under the store folder.
    start(store, "backup");
    File backup = backupNow(true);
    Assert.assertEquals(new File(store, "backup"), backup.getParentFile());
    Assert.assertTrue(backup.getName().endsWith(".zip"));
    File unpacked = Files.createTempDirectory("unpacked").toFile();
    unpack(backup, unpacked);
    // journal.dat shows that the store's own files are in the archive.
    Assert.assertTrue(new File(unpacked, "journal.dat").isFile());
    Assert.assertFalse(new File(unpacked, "backup").exists());
  }

  /**
   * The export page keeps only the newest backup once a backup is done.
   */
  @Test
  public void exportKeepsTheLastBackup() throws Exception {
    File root = Files.createTempDirectory("backup").toFile();
    start(new File(root, "db"), new File(root, "backups").getAbsolutePath());
    backupNow(false);
    // a backup's name holds its time to the second
    Thread.sleep(1100);
    // The sleep before this call gives the second backup a name different from the first.
    File last = backupNow(false);
    Assert.assertEquals(2, backupCount());
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        DatabaseBackupConfigImpl.deleteBackupsExceptLast();
      }
    });
    Assert.assertEquals(1, backupCount());
    // The one backup left is the one made last.
    Assert.assertTrue(last.isFile());
  }

  private static void start(File store, String backupLocation) {
    // Set before init so the new context takes the store and backup locations from them.
    System.setProperty("database.location", store.getAbsolutePath());
    System.setProperty("database.backup.location", backupLocation);
    ServiceLocator.init(new ClasspathXmlServiceLocator(CONFIGS, false));
  }

  /**
   * The backup settings (a zip archive or not) applied to the backup bean as the program does at
   * start (ConfigurationUtil) and on saving them, then a backup; gives the newest backup.
   */
  private static File backupNow(final boolean zip) throws Exception {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity config = (Entity) ServiceLocator.getBean("databaseBackupConfig");
        DatabaseBackupConfigImpl impl = (DatabaseBackupConfigImpl) DnqUtils.getPersistentClassInstance(config, "DatabaseBackupConfig");
        impl.checkDefaults(config);
        impl.setCronExpression("0 0 3 * * ?", config);
        if (zip) {
          // zipArhive is the stored field's name as spelled; it is only ever set here, never
          // cleared.
          PrimitiveAssociationSemantics.set(config, "zipArhive", true, Boolean.class);
        }
        BackupBean backupBean = (BackupBean) ServiceLocator.getBean("backupBean");
        // The bean gets the absolute directory the settings resolve to, which turns a relative
        // location into a folder under the store.
        backupBean.setBackupPath(impl.getBackupDirectoryAbsolutePath(config));
        backupBean.setBackupToZip(PrimitiveAssociationSemantics.get(config, "zipArhive", Boolean.class, null));
      }
    });
    ((AsyncBackupBean) ServiceLocator.getBean("asyncBackupBean")).asyncBackup();
    BackupBean backupBean = (BackupBean) ServiceLocator.getBean("backupBean");
    // asyncBackup returns before the backup ends; the loop polls every 100 ms while the bean's
    // start ticks stay positive, and gives up after 30 seconds.
    long deadline = System.currentTimeMillis() + 30000;
    while (backupBean.getBackupStartTicks() > 0 && System.currentTimeMillis() < deadline) {
      Thread.sleep(100);
    }
    // Any error the background backup recorded fails the test here, instead of surfacing later as
    // a missing file.
    Assert.assertNull(backupBean.getBackupException());
    return _Txn.eval(new _FunctionTypes._return_P0_E0<File>() {
      public File invoke() {
        // Takes the first backup listed as the newest one.
        return Sequence.fromIterable(DatabaseBackupConfigImpl.getBackups()).first();
      }
    });
  }

  private static int backupCount() {
    return _Txn.eval(new _FunctionTypes._return_P0_E0<Integer>() {
      public Integer invoke() {
        return Sequence.fromIterable(DatabaseBackupConfigImpl.getBackups()).count();
      }
    });
  }

  /**
   * The format is chosen by file name: .zip is read as a zip archive, and anything else as a
   * gzip-compressed tar.
   */
  private static void unpack(File archive, File target) throws Exception {
    if (archive.getName().endsWith(".zip")) {
      try (ZipInputStream in = new ZipInputStream(new FileInputStream(archive))) {
        for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
          // Each entry's bytes are read from the archive stream until that entry ends, then
          // written under target at the entry's path.
          copy(in, new File(target, entry.getName()));
        }
      }
    } else {
      try (TarArchiveInputStream in = new TarArchiveInputStream(new GZIPInputStream(new FileInputStream(archive)))) {
        for (TarArchiveEntry entry; (entry = in.getNextTarEntry()) != null; ) {
          copy(in, new File(target, entry.getName()));
        }
      }
    }
  }

  private static void copy(InputStream in, File file) throws Exception {
    // Creates missing parent folders for nested entry paths.
    file.getParentFile().mkdirs();
    try (OutputStream out = new FileOutputStream(file)) {
      byte[] buffer = new byte[8192];
      // Copies in 8 KB chunks until read returns no more bytes for the current entry.
      for (int n; (n = in.read(buffer)) > 0; ) {
        out.write(buffer, 0, n);
      }
    }
  }
}
