/*
 * Runs the whole JetPass export as a user action job. The constructor builds three sub-jobs that
 * share the log entity and one stop flag, and queues them in the order auth providers, groups,
 * users. run wraps export in a transaction, and export polls and runs the sub-jobs one at a time.
 * The order matters because user conversion reads group ids and provider details produced by the
 * earlier jobs.
 */
package jetbrains.youtrack.jetpass.export;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

import jetbrains.charisma.persistent.UserActionJob;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.jetpass.client.accounts.AccountsClient;
import jetbrains.jetpass.importing.client.ImportClient;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.jetpass.login.AuthClientWrapper;

public class YouTrackToJetPassExportActionJob extends UserActionJob implements Runnable {
  public static final String EXPORT_JOB_NAME = "YouTrack to JetPass export job";
  /**
   * The queue is drained by poll, so the jobs run once per instance. A second run finds it empty
   * and only logs start and finish.
   */
  private Queue<ExportJob> queue = new ArrayDeque<ExportJob>(3);
  private Entity log;
  private AtomicBoolean stopped;

  public YouTrackToJetPassExportActionJob(AuthClientWrapper authClientWrapper, Entity log) {
    super(EXPORT_JOB_NAME);
    this.log = log;
    // The same flag object goes to every sub-job, so stop reaches them all.
    stopped = new AtomicBoolean(false);
    AccountsClient accountsClient = authClientWrapper.getAccountsClient();
    ImportClient client = new ImportClient(accountsClient);
    AuthProvidersExportJob providersExportJob =
        new AuthProvidersExportJob(accountsClient.getAuthProviderClient(), log, stopped);
    UserGroupExportJob groupExportJob =
        new UserGroupExportJob(client.getUsersGroupImportClient(), log, stopped);
    UserExportJob userExportJob = new UserExportJob(client.getUsersImportClient(), accountsClient, providersExportJob, groupExportJob, log, stopped);
    queue.add(providersExportJob);
    queue.add(groupExportJob);
    queue.add(userExportJob);
    // The action executed for this job is this object's run method.
    setAction(this);
  }

  @Override
  public void run() {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        YouTrackToJetPassExportActionJob.this.export();
      }
    });
  }

  private void export() {
    // The start time feeds the finally block, which logs elapsed seconds even on interruption or
    // failure, for example 2500 ms gives "2.5s".
    long start = System.currentTimeMillis();
    ((ExportLogImpl) DnqUtils.getPersistentClassInstance(log, "ExportLog")).info("Starting export...", log);
    try {
      ExportJob current;
      while ((current = queue.poll()) != null) {
        // The flag is checked only between sub-jobs here. A stop during a sub-job depends on that
        // sub-job's own handling of the shared flag.
        if (stopped.get()) {
          ((ExportLogImpl) DnqUtils.getPersistentClassInstance(log, "ExportLog")).warn("Export interrupted", log);
          return;
        }
        current.export();
      }
      ((ExportLogImpl) DnqUtils.getPersistentClassInstance(log, "ExportLog")).info("Export finished", log);
    } catch (RuntimeException e) {
      ((ExportLogImpl) DnqUtils.getPersistentClassInstance(log, "ExportLog")).error("Export failed: " + e.getMessage(), log);
      // The session is committed so far, including the error log entry, before the exception
      // leaves the transaction wrapper.
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      throw e;
    } finally {
      ((ExportLogImpl) DnqUtils.getPersistentClassInstance(log, "ExportLog")).info("Elapsed time: " + (System.currentTimeMillis() - start) / 1000.0 + "s.", log);
    }
  }

  /**
   * This only sets the flag. The export stops at its next check rather than at once.
   */
  public void stop() {
    stopped.set(true);
  }
}
