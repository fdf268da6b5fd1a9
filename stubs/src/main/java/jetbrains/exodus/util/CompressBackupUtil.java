// Stand-in for the entity store library: writes the files of the store's location into one archive (.zip, or .tar.gz).
package jetbrains.exodus.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

public class CompressBackupUtil {
  private CompressBackupUtil() {
  }

  public static File backup(BackupBean backupBean, File backupRoot, String backupNamePrefix, boolean zip) throws Exception {
    backupBean.setBackupException(null);
    if (backupBean.getBackupStartTicks() <= 0) {
      backupBean.setBackupStartTicks(System.currentTimeMillis());
    }
    try {
      PersistentEntityStoreImpl store = backupBean.getStore();
      if (!(backupRoot.isDirectory()) && !(backupRoot.mkdirs())) {
        throw new IOException("Can't create backup directory " + backupRoot);
      }
      String name = (backupNamePrefix == null ? "" : backupNamePrefix) + new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date());
      File result = new File(backupRoot, name + (zip ? ".zip" : ".tar.gz"));
      File source = new File(store.getLocation());
      long journalLength = store.getJournalLength();
      OutputStream out = new BufferedOutputStream(new FileOutputStream(result));
      try {
        if (zip) {
          ZipOutputStream zipOut = new ZipOutputStream(out);
          addAll(zipOut, null, source, "", store, journalLength, backupRoot);
          zipOut.finish();
        } else {
          TarArchiveOutputStream tarOut = new TarArchiveOutputStream(new GZIPOutputStream(out));
          tarOut.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
          addAll(null, tarOut, source, "", store, journalLength, backupRoot);
          tarOut.finish();
          tarOut.close();
        }
      } finally {
        out.close();
      }
      return result;
    } catch (Exception e) {
      backupBean.setBackupException(e);
      throw e;
    } finally {
      backupBean.setBackupStartTicks(0);
    }
  }

  /**
   * A backup folder inside the store location (a relative backup location) is left out, so no
   * backup holds the earlier ones or itself.
   */
  private static void addAll(ZipOutputStream zip, TarArchiveOutputStream tar, File dir, String path, PersistentEntityStoreImpl store, long journalLength, File backupRoot) throws IOException {
    File[] files = dir.listFiles();
    if (files == null) {
      return;
    }
    for (File file : files) {
      String entryName = path + file.getName();
      if (file.isDirectory()) {
        if (file.getCanonicalFile().equals(backupRoot.getCanonicalFile())) {
          continue;
        }
        addAll(zip, tar, file, entryName + "/", store, journalLength, backupRoot);
        continue;
      }
      // the journal only grows, so its length taken before copying is a consistent cut
      long length = path.length() == 0 && file.getName().equals(PersistentEntityStoreImpl.JOURNAL) ? journalLength : file.length();
      if (zip != null) {
        ZipEntry entry = new ZipEntry(entryName);
        entry.setTime(file.lastModified());
        zip.putNextEntry(entry);
        copy(file, length, zip);
        zip.closeEntry();
      } else {
        TarArchiveEntry entry = new TarArchiveEntry(entryName);
        entry.setSize(length);
        entry.setModTime(file.lastModified());
        tar.putArchiveEntry(entry);
        copy(file, length, tar);
        tar.closeArchiveEntry();
      }
    }
  }

  private static void copy(File file, long length, OutputStream out) throws IOException {
    InputStream in = new FileInputStream(file);
    try {
      byte[] buffer = new byte[65536];
      long left = length;
      while (left > 0) {
        int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
        if (n < 0) {
          throw new IOException("File " + file + " got shorter while being copied");
        }
        out.write(buffer, 0, n);
        left -= n;
      }
    } finally {
      in.close();
    }
  }
}
