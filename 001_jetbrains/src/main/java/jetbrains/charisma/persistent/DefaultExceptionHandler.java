/*
 * Job processor error callback that writes the job name and the throwable at error level and does
 * nothing else.
 */
package jetbrains.charisma.persistent;

import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.core.execution.JobProcessor;
import jetbrains.exodus.core.execution.JobProcessorExceptionHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Logs the failure of a background job and lets the processor go on with the next one.
 */
public class DefaultExceptionHandler implements JobProcessorExceptionHandler {
  private static final Log log = LogFactory.getLog(DefaultExceptionHandler.class);

  public DefaultExceptionHandler() {
  }

  public void handle(JobProcessor processor, Job job, Throwable t) {
    // The check avoids building the message string when error logging is off.
    if (log.isErrorEnabled()) {
      log.error("Job " + job.getName() + " failed", t);
    }
  }
}
