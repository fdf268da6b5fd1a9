/*
 * Checks that the backup cron stored on the database backup config reaches the Quartz trigger
 * TRIGGER, both through the container's update of all literals and through rescheduleBackup, and
 * that the trigger's next fire time agrees with that cron. It also runs the trigger's job
 * directly, through the MethodInvoker kept in its job data, to show that a backup is made only
 * while the isOn flag is set. setCron only stores a cron, setCronAndReschedule stores and applies
 * it, each in its own transaction, and assertSchedule reads the live trigger. All tests share one
 * started program and one config bean, so a cron stored by one test is still there for the next.
 */
package jetbrains.charisma.persistent;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.standalone.ProgramServer;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.BackupBean;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.businessRules.runtime.cron.CustomScheduleLiteralContainer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.CronExpression;
import org.quartz.CronTrigger;
import org.quartz.Scheduler;
import org.springframework.util.MethodInvoker;

/**
 * The scheduled database backup; the backup cron of the database backup config drives the
 * Quartz trigger of the scheduled backup rule, as the program applies it at start (YouTrackInit's updateAllLiterals, behind the
 * licence check) and on saving the backup settings (rescheduleBackup).
 */
public class CronDatabaseBackupTest {
  /**
   * Name of both the Quartz job and its trigger in the default group; getJobDetail and getTrigger
   * look them up by it.
   */
  private static final String TRIGGER = "AdministrativeTasks.CronDatabaseBackup";

  @BeforeClass
  public static void start() throws Exception {
    ProgramServer.startWithBeans();
  }

  @Test
  public void backupCronReschedulesTheTrigger() throws Exception {
    // Storing alone leaves the trigger unchanged; the following updateAllLiterals is what applies
    // the stored cron.
    setCron("0 30 4 * * ?");
    ((CustomScheduleLiteralContainer) ServiceLocator.getBean("customScheduleLiteralContainer")).updateAllLiterals();
    assertSchedule("0 30 4 * * ?");
  }

  /**
   * Saving the settings: a leading '*' (every second) becomes second 0, a blank cron the default.
   */
  @Test
  public void savedCronIsAdjustedOrDefaulted() throws Exception {
    // Saved as "* 15 2 * * ?", it is applied as "0 15 2 * * ?", firing once at 02:15:00 instead of
    // every second of that minute.
    setCronAndReschedule("* 15 2 * * ?");
    assertSchedule("0 15 2 * * ?");
    // A whitespace-only cron counts as blank and gives the default "0 0 9 * * ?", every day at
    // 09:00:00.
    setCronAndReschedule("  ");
    assertSchedule("0 0 9 * * ?");
  }

  /**
   * A cron Quartz cannot read is refused at start and on saving; the trigger keeps its schedule.
   */
  @Test
  public void badCronKeepsTheSchedule() throws Exception {
    // Sets a known good schedule, which the refused crons below must leave in place.
    setCronAndReschedule("0 45 5 * * ?");
    try {
      // The RuntimeException raised by the unreadable cron passes out of the transaction, so
      // reaching Assert.fail means it was accepted.
      setCronAndReschedule("every night");
      Assert.fail();
    } catch (RuntimeException expected) {
      // refused
    }
    // Storing a cron with second 61 is not checked; the refusal comes only when updateAllLiterals
    // applies it.
    setCron("61 0 0 * * ?");
    try {
      ((CustomScheduleLiteralContainer) ServiceLocator.getBean("customScheduleLiteralContainer")).updateAllLiterals();
      Assert.fail();
    } catch (RuntimeException expected) {
      // refused
    }
    assertSchedule("0 45 5 * * ?");
    // Puts a valid cron back in the config, since the stored "61 0 0 * * ?" would make any later
    // updateAllLiterals throw.
    setCron("0 45 5 * * ?");
  }

  /**
   * The scheduled backup (its Quartz job run as the scheduler would) makes a backup in the backup
   * location only while backups are switched on.
   */
  @Test
  public void scheduledBackupRunsWhenOn() throws Exception {
    // A fresh empty folder, so the number of files in it is the number of backups made by the job
    // runs below.
    final File location = Files.createTempDirectory("backups").toFile();
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity config = (Entity) ServiceLocator.getBean("databaseBackupConfig");
        DatabaseBackupConfigImpl impl = (DatabaseBackupConfigImpl) DnqUtils.getPersistentClassInstance(config, "DatabaseBackupConfig");
        PrimitiveAssociationSemantics.set(config, "backupLocation", location.getAbsolutePath(), String.class);
        // Backups start switched off, so the first run must leave the folder empty.
        PrimitiveAssociationSemantics.set(config, "isOn", false, Boolean.class);
        ((BackupBean) ServiceLocator.getBean("backupBean")).setBackupPath(impl.getBackupDirectoryAbsolutePath(config));
      }
    });
    // Invoking the job's MethodInvoker runs the backup synchronously on this thread, without
    // waiting for a fire time.
    MethodInvoker job = (MethodInvoker) ((Scheduler) ServiceLocator.getBean("quartzScheduler")).getJobDetail(TRIGGER, Scheduler.DEFAULT_GROUP).getJobDataMap().get("methodInvoker");
    job.invoke();
    // No file is written while isOn is false.
    Assert.assertEquals(0, location.list().length);
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        PrimitiveAssociationSemantics.set((Entity) ServiceLocator.getBean("databaseBackupConfig"), "isOn", true, Boolean.class);
      }
    });
    // The flag is switched on in a committed transaction before this second run, so the job reads
    // the new value.
    job.invoke();
    // Exactly one file, one backup for the one run with backups on.
    Assert.assertEquals(1, location.list().length);
  }

  /**
   * Only stores the cron on the config; the trigger keeps its schedule until updateAllLiterals or
   * rescheduleBackup applies it.
   */
  private static void setCron(final String cron) {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity config = (Entity) ServiceLocator.getBean("databaseBackupConfig");
        ((DatabaseBackupConfigImpl) DnqUtils.getPersistentClassInstance(config, "DatabaseBackupConfig")).setCronExpression(cron, config);
      }
    });
  }

  /**
   * Stores and then applies the cron in one transaction, the order in which saving the backup
   * settings does it.
   */
  private static void setCronAndReschedule(final String cron) {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity config = (Entity) ServiceLocator.getBean("databaseBackupConfig");
        DatabaseBackupConfigImpl impl = (DatabaseBackupConfigImpl) DnqUtils.getPersistentClassInstance(config, "DatabaseBackupConfig");
        impl.setCronExpression(cron, config);
        impl.rescheduleBackup(config);
      }
    });
  }

  /**
   * Compares the trigger's expression with cron, then its next fire time with the first time after
   * now that Quartz computes for the same cron; for "0 30 4 * * ?" both are the next 04:30:00.
   */
  private static void assertSchedule(String cron) throws Exception {
    Scheduler scheduler = (Scheduler) ServiceLocator.getBean("quartzScheduler");
    CronTrigger trigger = (CronTrigger) scheduler.getTrigger(TRIGGER, Scheduler.DEFAULT_GROUP);
    Assert.assertEquals(cron, trigger.getCronExpression());
    Date expected = new CronExpression(cron).getNextValidTimeAfter(new Date());
    Assert.assertEquals(expected, trigger.getNextFireTime());
  }
}
