/*
 * A Quartz job that runs a scheduled workflow rule's onCron method on an executor taken from the
 * job data.
 */
package jetbrains.youtrack.workflow.model;

import java.util.concurrent.Executor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class QuartzJobImpl implements Job {
  protected static Log log = LogFactory.getLog(QuartzJobImpl.class);

  public QuartzJobImpl() {
  }

  /**
   * Both the rule and the executor must be in the job data map under the rule's key constants.
   * Quartz's thread only hands the work off. Any Throwable from onCron is logged with the job's
   * full name and not rethrown, so the Rhino or rule failure never reaches the executor.
   */
  public void execute(JobExecutionContext context) throws JobExecutionException {
    final JobDetail jobDetail = context.getJobDetail();
    final JobDataMap dataMap = jobDetail.getJobDataMap();
    final StatelessOnScheduleRule rule = (StatelessOnScheduleRule) dataMap.get(StatelessOnScheduleRule.RULE_PARAM);
    final Executor executor = (Executor) dataMap.get(StatelessOnScheduleRule.EXECUTOR_PARAM);
    executor.execute(new Runnable() {
      public void run() {
        try {
          rule.onCron();
        } catch (Throwable t) {
          if (log.isErrorEnabled()) {
            log.error("Job " + jobDetail.getFullName() + " threw an unhandled Exception: ", t);
          }
        }
      }
    });
  }
}
