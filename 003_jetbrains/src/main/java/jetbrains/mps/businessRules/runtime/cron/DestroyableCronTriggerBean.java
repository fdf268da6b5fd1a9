/*
 * Cron trigger tied to one Quartz scheduler: register() stores its job and then schedules itself,
 * while destroy() deletes that job and logs a warning when it is absent.
 */
package jetbrains.mps.businessRules.runtime.cron;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.springframework.scheduling.quartz.CronTriggerBean;

public class DestroyableCronTriggerBean extends CronTriggerBean {
  protected static Log log = LogFactory.getLog(DestroyableCronTriggerBean.class);

  private final Scheduler scheduler;

  public DestroyableCronTriggerBean(Scheduler scheduler) {
    this.scheduler = scheduler;
  }

  public void register() throws SchedulerException {
    // The job is added first, replacing any job with the same name, because Quartz rejects a
    // trigger whose job is not stored.
    scheduler.addJob(getJobDetail(), true);
    scheduler.scheduleJob(this);
  }

  public void destroy() throws SchedulerException {
    String jobName = getJobName();
    String jobGroup = getJobGroup();
    // Deleting the job in Quartz also unschedules its triggers.
    boolean deleted = scheduler.deleteJob(jobName, jobGroup);
    if (!deleted && log.isWarnEnabled()) {
      log.warn("Job " + jobName + " in group " + jobGroup + " was not found on deletion attempt");
    }
  }

  public void setGroupObject(Object group) {
    setGroup(group.toString());
  }
}
