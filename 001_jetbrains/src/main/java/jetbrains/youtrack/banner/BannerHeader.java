/*
 * Serves banner text read from a file whose path is kept in a system property, and hides it once
 * the current user has seen it. updateContent reads the file and replaces each placeholder token
 * with the file's CRC32. It also keeps that checksum, and getContent compares it with what
 * rememberSeenBanner stored. Guests are tracked by a session flag and registered users by a
 * checksum property on their user entity, so editing the file shows the banner again to registered
 * users. The constructor loads the file once; after that, reloading needs an explicit
 * updateContent call.
 */
package jetbrains.youtrack.banner;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.io.File;
import java.io.FileReader;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.plugins.Header;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BaseApplication;

public class BannerHeader implements Header {
  /**
   * Name of the system property holding the banner file path; updatePath writes it and each
   * updateContent reads it.
   */
  private static String PATH = "jetbrains.youtrack.banner.path";
  /**
   * Used twice: as the user entity's property name, and as the token in the file text that gets
   * replaced by the checksum.
   */
  private static String CHECKSUM_PROPERTY = "__bannerChecksum__";
  protected static Log log = LogFactory.getLog(BannerHeader.class);
  /**
   * Null when nothing has been read or the last read failed; getContent treats null and empty
   * alike.
   */
  private String conent;
  /**
   * Assigned only after a successful read, so a failed read keeps the previous checksum.
   */
  private long checksum;

  public BannerHeader() {
    updateContent();
  }

  public String getContent() {
    if (conent != null && conent.length() > 0) {
      if (!isSeenBanner()) {
        return conent;
      }
    }
    return "";
  }

  /**
   * A guest's session flag ignores the checksum, so a changed banner stays hidden for the rest of
   * that guest's session.
   */
  private boolean isSeenBanner() {
    Entity u = CurrentUserResidence.getResident();
    if (((UserImpl) DnqUtils.getPersistentClassInstance(u, "User")).isGuest(u)) {
      Boolean b = (Boolean) BaseApplication.getSessionField("guestSawBanner", true);
      return b != null && b;
    } else {
      // Example: stored 123 and current 123 means seen; after the file is edited the checksum
      // differs and the banner shows again.
      Long userChecksum = (Long) PrimitiveAssociationSemantics.get(u, CHECKSUM_PROPERTY, Long.class, null);
      return userChecksum != null && userChecksum == checksum;
    }
  }

  /**
   * Stores the caller's value without checking it against the current checksum; for guests the
   * argument is ignored.
   */
  public void rememberSeenBanner(long checksum) {
    Entity u = CurrentUserResidence.getResident();
    if (((UserImpl) DnqUtils.getPersistentClassInstance(u, "User")).isGuest(u)) {
      BaseApplication.setSessionField("guestSawBanner", true, true);
    } else {
      PrimitiveAssociationSemantics.set(u, CHECKSUM_PROPERTY, checksum);
    }
  }

  public void updateContent() {
    final String path = getPath();
    // An unset or empty path leaves the previous content and checksum untouched.
    if (path != null && path.length() > 0) {
      try {
        final File f = new File(path);
        final long fileChecksum = FileUtils.checksumCRC32(f);
        final FileReader reader = new FileReader(f);
        try {
          // replaceAll treats the token as a regular expression; it contains no metacharacters, so
          // every literal occurrence is replaced.
          this.conent = IOUtils.toString(reader).replaceAll(CHECKSUM_PROPERTY, String.valueOf(fileChecksum));
        } finally {
          reader.close();
        }
        this.checksum = fileChecksum;
      } catch (Exception e) {
        if (log.isWarnEnabled()) {
          log.warn("Can not read banner from file [" + path + "]", e);
        }
        this.conent = null;
      }
    }
  }

  /**
   * Stores the path even when no file exists there and does not reload; the result only reports
   * whether it is an existing regular file.
   */
  public boolean updatePath(String path) {
    System.setProperty(PATH, path);
    File f = new File(path);
    return f.isFile() && f.exists();
  }

  private String getPath() {
    return System.getProperty(PATH);
  }
}
