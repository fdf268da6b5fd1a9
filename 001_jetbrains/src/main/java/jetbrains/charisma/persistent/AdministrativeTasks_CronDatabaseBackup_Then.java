/*
 * Performs a scheduled database backup. run first checks disk space, then starts a compressed
 * backup through the backupBean unless one is already in progress. Any failure, including lack of
 * disk space, is sent to each user listed as notified on the backup config. Old backups are
 * rotated afterwards whether or not the backup succeeded.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.io.File;
import java.util.Map;

import jetbrains.charisma.main.CharismaLicenseChecker;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.BackupBean;
import jetbrains.exodus.util.CompressBackupUtil;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.WorkingMemory;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.youtrack.notifications.main.BackupStatusNotification;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AdministrativeTasks_CronDatabaseBackup_Then implements Then {
  protected static Log log = LogFactory.getLog(AdministrativeTasks_CronDatabaseBackup_Then.class);
  Rule rule;

  public AdministrativeTasks_CronDatabaseBackup_Then(Rule rule) {
    this.rule = rule;
  }

  public void run(Map<String, Object> namedFacts, WorkingMemory workingMemory) {
    try {
      if (!(CharismaLicenseChecker.isEnoughDiskSpace())) {
        // Throwing here sends the low-disk case into the same catch block, so notified users
        // receive this localized message.
        throw new Exception(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AdministrativeTasks.Not_enough_disk_space_to_make_backup"));
      }
      final BackupBean backupBean = ((BackupBean) ServiceLocator.getBean("backupBean"));
      // A start tick above zero means a backup is in progress, so this rule only logs and does not
      // start a second one.
      if (backupBean.getBackupStartTicks() <= 0) {
        CompressBackupUtil.backup(backupBean, new File(backupBean.getBackupPath()), backupBean.getBackupNamePrefix(), backupBean.getBackupToZip());
      } else {
        if (log.isInfoEnabled()) {
          log.info("Attempt to execute simutaneous database backup");
        }
      }
    } catch (final Throwable t) {
      // The notified users are copied into a list first, and each notification is sent inside its
      // own transaction through _Txn.run.
      for (final Entity user : Sequence.fromIterable(((Iterable<Entity>) AssociationSemantics.getToMany((Entity) ServiceLocator.getBean("databaseBackupConfig"), "notifiedUsers"))).toListSequence()) {
        _Txn.run(new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            ((BackupStatusNotification) ServiceLocator.getBean("backupStatusNotification")).send(user, t);
          }
        });
      }
    }
    // This call sits outside the try, so rotation runs after both success and failure, and an
    // exception here is not caught by this method.
    DatabaseBackupConfigImpl.rotateBackups();
  }

  public Rule getRule() {
    return rule;
  }
}
