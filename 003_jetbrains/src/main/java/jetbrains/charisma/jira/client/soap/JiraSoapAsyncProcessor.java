/*
 * A single background thread, shared by the whole process through a lazily created and started
 * instance. Each queued job runs there one after another with the bean container of the thread
 * that queued it installed. The progress and error messages and the current client are volatile
 * because one thread writes them and other threads read them. finish() closes the registered
 * client before stopping the thread.
 */
package jetbrains.charisma.jira.client.soap;

import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.core.dataStructures.Priority;
import jetbrains.exodus.core.execution.ThreadJobProcessor;
import webr.framework.controller.BeanContainer;
import webr.framework.controller.WebLocalScope;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The one thread that runs JIRA imports, one job after another. It keeps the progress and error
 * messages of the import and the client the running import uses, which finish() closes.
 */
public class JiraSoapAsyncProcessor extends ThreadJobProcessor {
  protected static Log log = LogFactory.getLog(JiraSoapAsyncProcessor.class);
  /**
   * Guarded by the class lock that getInstance holds.
   */
  private static JiraSoapAsyncProcessor instance;

  private volatile String progressMessage;
  private volatile String errorMessage;
  private volatile JiraSoapClient jiraSoapClient;

  private JiraSoapAsyncProcessor() {
    super("JIRA import");
  }

  /**
   * The started processor, created on first use.
   */
  public static synchronized JiraSoapAsyncProcessor getInstance() {
    if (instance == null) {
      instance = new JiraSoapAsyncProcessor();
      // Started before it is returned, inside the lock, so no caller ever gets a processor that
      // hasn't started.
      instance.start();
    }
    return instance;
  }

  /**
   * Id of the processor's thread, -1 before it starts.
   */
  public long getId() {
    Thread thread = getThread();
    return (thread == null ? -1 : thread.getId());
  }

  /**
   * True while a job runs or waits here.
   */
  public boolean isImporting() {
    // isFinished is checked first, so a finished processor reports false even while jobs are still
    // counted as queued.
    return !(isFinished()) && (getCurrentJob() != null || pendingJobs() > 0);
  }

  public String getProgressMessage() {
    return progressMessage;
  }

  public void setProgressMessage(String progressMessage) {
    this.progressMessage = progressMessage;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }

  /**
   * Jobs run with the local bean container of the code that queued them, as the program's other
   * job processors run theirs.
   */
  @Override
  public synchronized boolean queue(final Job job, Priority priority) {
    // Read on the queuing thread, because the wrapped job runs on the processor thread, where the
    // caller's container would not otherwise be set.
    final BeanContainer container = WebLocalScope.getContainer();
    return super.queue(new Job() {
      protected void execute() throws Throwable {
        WebLocalScope.setLocalBeanContainer(container);
        try {
          job.run(getExceptionHandler(), Thread.currentThread());
        } finally {
          // Removed in finally, so the next job never inherits this job's container, even when
          // this job throws.
          WebLocalScope.removeLocalBeanContainer();
        }
      }
    }, priority);
  }

  public void setJiraSoapClient(JiraSoapClient jiraSoapClient) {
    this.jiraSoapClient = jiraSoapClient;
  }

  /**
   * Closes the client of the running import, so that it stops, and ends the thread.
   */
  @Override
  public void finish() {
    // Read into a local once, so a concurrent setJiraSoapClient can't change it between the null
    // check and close. A failing close is only logged, so the thread is still finished.
    JiraSoapClient client = jiraSoapClient;
    if (client != null) {
      try {
        client.close();
      } catch (Exception e) {
        if (log.isWarnEnabled()) {
          log.warn("Can't close JIRA client", e);
        }
      }
    }
    super.finish();
  }
}
