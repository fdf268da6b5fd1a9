/*
 * Runs Hub's sync checker periodically on a dedicated single-thread job processor. startSyncJob
 * raises the shared ringRemoteApiSyncActive flag and queues the first job. Each job tests the Hub
 * connection, runs the sync checker if the test succeeds, and requeues itself while the flag is
 * set. stop clears the flag, so the chain ends after the job in progress.
 */
package jetbrains.youtrack.ring.sync;

import java.util.concurrent.atomic.AtomicBoolean;

import jetbrains.charisma.plugins.AppLifecycleListener;
import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.core.execution.JobProcessor;
import jetbrains.exodus.core.execution.JobProcessorExceptionHandler;
import jetbrains.jetpass.dao.remote.api.RemoteAPI;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.youtrack.ring.login.AuthClientWrapper;
import jetbrains.youtrack.ring.login.ConnectionTestResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BeanContainerAwareSingleThreadDelegatingJobProcessor;

public class RingRemoteApiSyncService implements AppLifecycleListener {

  protected static Log log = LogFactory.getLog(RingRemoteApiSyncService.class);

  private static String JOB_PROCESSOR_ID = "ring_event_sync_job_processor";
  private JobProcessor jobProcessor;

  public RingRemoteApiSyncService() {
    // The processor is created and started in the constructor, so jobs can be queued before start
    // is called; start itself does nothing.
    jobProcessor = new BeanContainerAwareSingleThreadDelegatingJobProcessor(JOB_PROCESSOR_ID, true);
    jobProcessor.setExceptionHandler(new InternalJobProcessorExceptionHandler());
    jobProcessor.start();
  }

  public void startSyncJob() {
    ((AtomicBoolean) ServiceLocator.getBean("ringRemoteApiSyncActive")).set(true);
    // queueIn delays the first run by 15 * 1000 ms, which is 15 seconds.
    jobProcessor.queueIn(new RingRemoteApiSyncJob(), 15 * 1000);
  }

  public void start() {
  }

  public void stop() {
    ((AtomicBoolean) ServiceLocator.getBean("ringRemoteApiSyncActive")).set(false);
  }

  public static class RingRemoteApiSyncJob extends Job {

    protected void execute() throws Throwable {
      try {
        final Wrappers._T<ConnectionTestResult> result = new Wrappers._T<ConnectionTestResult>();
        // The connection test runs inside a transaction. Its result is carried out through a
        // holder because the closure cannot assign a local variable.
        _Txn.run(new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            AuthClientWrapper authClient = ((AuthClientWrapper) ServiceLocator.getBean("ringAuthClient"));
            result.value = authClient.testConnection();
          }
        });
        if (result.value.isSuccessful()) {
          RemoteAPI remoteApi = ((RemoteAPI) ServiceLocator.getBean("ringRemoteApi"));
          remoteApi.getSyncChecker().run();
        } else {
          // Logging message to describe why we didn't run sync job
          if (log.isWarnEnabled()) {
            log.warn("Ring connection is broken: " + result.value.getMessage() + ". Skipping Ring event sync.");
          }
        }
      } finally {
        // Requeueing in finally keeps the 15-second cycle going even when the test or the sync
        // throws; the exception still leaves execute.
        if (((AtomicBoolean) ServiceLocator.getBean("ringRemoteApiSyncActive")).get()) {
          getProcessor().queueIn(new RingRemoteApiSyncJob(), 15 * 1000);
        }
      }
    }
  }

  /**
   * Logs failures of jobs on this processor at error level. Retrying is left to the requeue in the
   * job's finally block.
   */
  private static class InternalJobProcessorExceptionHandler implements JobProcessorExceptionHandler {
    public void handle(JobProcessor processor, Job job, Throwable throwable) {
      if (log.isErrorEnabled()) {
        log.error("Exception during Hub sync execution", throwable);
      }
    }
  }
}
