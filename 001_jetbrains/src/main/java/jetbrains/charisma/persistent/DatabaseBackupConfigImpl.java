/*
 * Keeps the single database backup settings entity and the file operations around it: where
 * backups go, when they run, which archive format they use, and how many are kept. Instance
 * methods take the entity as _this and read or write its properties through
 * PrimitiveAssociationSemantics. The static methods look up the "databaseBackupConfig" bean and
 * resolve its folder through getBackupDirectory. That folder is then listed, pruned or measured.
 * run() registers this instance under the entity type name, and constructor() and the lookups in
 * checkDefaults, getAvailableBytes and getBackupDirectoryAbsolutePath depend on that registration.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import java.io.File;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.mps.businessRules.runtime.cron.CustomScheduleLiteral;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;
import org.springframework.util.SystemPropertyUtils;

public class DatabaseBackupConfigImpl extends BasePersistentClassImpl {

  /**
   * Used both to register this instance in run() and to look it up in constructor().
   */
  private  static  String  __ENTITY_TYPE__ = "DatabaseBackupConfig";  
  /**
   * Millisecond counts: 60,000 per minute, 3,600,000 per hour and 86,400,000 per day, all within
   * int range.
   */
  private static int ONE_MINUTE_TICKS = 60 * 1000;
  private static int ONE_HOUR_TICKS = ONE_MINUTE_TICKS * 60;
  private static int ONE_DAY_TICKS = ONE_HOUR_TICKS * 24;
  
  
  
  public  void  run()  {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String _entityType_) {
    Entity _this = super._constructor(_entityType_);
    return _this;
  }

  public void checkDefaults(final Entity _this) {
    // Only a null location is replaced with the default. An empty string is kept, and
    // getBackupDirectory later maps it to "backup".
    if (PrimitiveAssociationSemantics.get(_this, "backupLocation", String.class, null) == null) {
      ((DatabaseBackupConfigImpl) DnqUtils.getPersistentClassInstance(_this, "DatabaseBackupConfig")).resetBackupLocationToDefault(_this);
    }
  }

  public void resetBackupLocationToDefault(final Entity _this) {
    // The default comes from the "database.backup.location" setting, resolved through the service
    // locator. Calling this overwrites any location the user chose.
    PrimitiveAssociationSemantics.set(_this, "backupLocation", ServiceLocator.getResolver().parseStringValue("database.backup.location"), String.class);
  }

  public String getOrCreateCronExpression(final Entity _this) {
    // The stored value is trimmed first, so a value of spaces counts as missing.
    String result = trimString((String) PrimitiveAssociationSemantics.get(_this, "cronExpression", String.class, null));
    if (result == null || result.length() == 0) {
      // The default has six fields, seconds first, so it fires at 09:00:00 every day. It is
      // written back so later reads see it.
      result = "0 0 9 * * ?";
      PrimitiveAssociationSemantics.set(_this, "cronExpression", result, String.class);
    }

    // Only the returned copy is adjusted. A stored value that starts with '*' stays as it is in
    // the entity.
    return adjustCronExpression(result);
  }

  public void setCronExpression(final String expression, final Entity _this) {
    PrimitiveAssociationSemantics.set(_this, "cronExpression", expression, String.class);
  }

  public String getArchiveFormat(final Entity _this) {
    // A true "zipArhive" flag selects ".zip". A false flag selects ".tar.gz".
    return ((Boolean) PrimitiveAssociationSemantics.get(_this, "zipArhive", Boolean.class, null)).booleanValue() ? ".zip" : ".tar.gz";
  }

  public void rescheduleBackup(final Entity _this) {
    ((CustomScheduleLiteral) ServiceLocator.getBean("AdministrativeTasks_CronDatabaseBackup_CustomSchedule")).reschedule();
  }

  public File getBackupDirectory(final Entity _this) {
    String savedLocation = (String) PrimitiveAssociationSemantics.get(_this, "backupLocation", String.class, null);
    // An empty or null location falls back to "backup". Otherwise system-property placeholders are
    // replaced before the path is built.
    String backupDir = savedLocation == null || savedLocation.isEmpty() ? "backup" : SystemPropertyUtils.resolvePlaceholders(savedLocation);
    File result = new File(backupDir);
    // Relative paths resolve against the entity store folder: "backup" with the store at /data/db
    // gives /data/db/backup.
    if (!result.isAbsolute()) {
      result = new File(((PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore")).getLocation(), backupDir);
    }
    return result;
  }

  public long getAvailableBytes(final Entity _this) {
    // create a folder if it doesn't exist yet
    File backupDirectory = ((DatabaseBackupConfigImpl) DnqUtils.getPersistentClassInstance(_this, "DatabaseBackupConfig")).getBackupDirectory(_this);
    // The folder is created first because File.getUsableSpace returns 0 for a path that does not
    // exist.
    backupDirectory.mkdirs();
    return backupDirectory.getUsableSpace();
  }

  public String getBackupDirectoryAbsolutePath(final Entity _this) {
    return ((DatabaseBackupConfigImpl) DnqUtils.getPersistentClassInstance(_this, "DatabaseBackupConfig")).getBackupDirectory(_this).getAbsolutePath();
  }

  public String getFormattedTimeToExhaustDisk(final Entity _this) {
    long time = (Long) PrimitiveAssociationSemantics.get(_this, "timeToExhaustDisk", Long.class, null);
    // Returns null when the value is 0 or longer than one day, so the caller shows nothing.
    if (time == 0 || time > ONE_DAY_TICKS) {
      return null;
    }
    StringBuilder builder = new StringBuilder();
    // Worked example: 5,400,000 ms gives 1 hour, then (5,400,000 % 3,600,000) / 60,000 = 30
    // minutes. Both messages are appended.
    long hours = time / ONE_HOUR_TICKS;

    if (hours > 0) {
      builder.append(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("DatabaseBackupConfig.{0}_hours", new Object[]{hours}));
    }

    long minutes = (time % ONE_HOUR_TICKS) / ONE_MINUTE_TICKS;
    if (minutes > 0) {
      builder.append(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("DatabaseBackupConfig.{0}{1}_minutes", new Object[]{minutes}));
    }

    // Reached when both parts are zero, for example at 30,000 ms.
    if (builder.length() == 0) {
      builder.append(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("DatabaseBackupConfig.less_than_a_minute", new Object[0]));
    }

    return builder.toString();

  }

  public static Entity constructor() {
    return ((DatabaseBackupConfigImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  /**
   * Returns null when the folder is missing, is not a directory, or cannot be listed. Otherwise it
   * returns every entry in the folder, sorted by modification time in descending order, newest
   * first.
   */
  public static Iterable<File> getBackups() {
    final File backupDirectory = ((DatabaseBackupConfigImpl) DnqUtils.getPersistentClassInstance(((Entity) ServiceLocator.getBean("databaseBackupConfig")), "DatabaseBackupConfig")).getBackupDirectory(((Entity) ServiceLocator.getBean("databaseBackupConfig")));
    Iterable<File> backups = null;
    if (backupDirectory.exists() && backupDirectory.isDirectory()) {
      File[] files = backupDirectory.listFiles();
      if (files != null) {
        backups = Sequence.fromIterable(Sequence.fromArray(files)).sort(new ISelector<File, Comparable<?>>() {
          public Comparable<?> select(File it) {
            return it.lastModified();
          }
        }, false);
      }
    }

    return backups;
  }

  /**
   * Removes backup from filesystem.
   *
   * @param name backup name (without path)
   * @return true on success
   */
  public static boolean deleteBackup(String name) {
    final File backupDirectory = ((DatabaseBackupConfigImpl) DnqUtils.getPersistentClassInstance(((Entity) ServiceLocator.getBean("databaseBackupConfig")), "DatabaseBackupConfig")).getBackupDirectory(((Entity) ServiceLocator.getBean("databaseBackupConfig")));
    if (backupDirectory.exists() && backupDirectory.isDirectory()) {
      // The name is resolved as a child of the backup folder. File.delete reports failure as
      // false, and a SecurityException is also turned into false.
      File fileToRemove = new File(backupDirectory, name);

      try {
        return fileToRemove.delete();
      } catch (SecurityException e) {
        return false;
      }
    }

    return false;
  }

  public static void deleteBackupsExceptLast() {
    // Keeps only the newest entry from getBackups and deletes the rest.
    rotateBackups(1);
  }

  /**
   * Leaves the configured number of the latest backup files
   * and deletes the others.
   */
  public static void rotateBackups() {
    int backupsToKeep = (Integer) PrimitiveAssociationSemantics.get(((Entity) ServiceLocator.getBean("databaseBackupConfig")), "backupCountToKeep", Integer.class, null);
    // A count of zero or less turns rotation off, and no files are deleted.
    if (backupsToKeep > 0) {
      rotateBackups(backupsToKeep);
    }
  }

  private static void rotateBackups(int backupsToKeep) {
    // getBackups lists newest first, so skipping the first N leaves the N newest files. With 5
    // files and N = 3, the two oldest are deleted.
    Sequence.fromIterable(getBackups()).skip(backupsToKeep).visitAll(new IVisitor<File>() {
      public void visit(File it) {
        deleteBackup(it.getName());
      }
    });
  }

  private static String adjustCronExpression(String ce) {
    // replace a wildcard in the seconds field with zero
    if (ce != null && ce.length() > 0 && ce.charAt(0) == '*') {
      ce = '0' + StringUtils.substring(ce, 1);
    }
    return ce;
  }

  public static String trimString(String str) {
    // Null-safe: a null input returns null rather than throwing.
    return str == null ? null : str.trim();
  }

}
