/*
 * Re-arms a Quartz cron trigger with an expression that a subclass supplies through
 * getCronExpression. reschedule looks up the scheduler bean, writes the expression into the
 * trigger held by setTrigger, and asks Quartz to replace the stored trigger under that trigger's
 * own name and group. setTrigger must be called before reschedule, because the trigger field
 * starts out null.
 */
package jetbrains.mps.businessRules.runtime.cron;

import java.text.ParseException;
import java.util.Date;

import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.springframework.scheduling.quartz.CronTriggerBean;

public abstract class CustomScheduleLiteral {
  protected static Log log = LogFactory.getLog(CustomScheduleLiteral.class);

  abstract public String getCronExpression();

  public void reschedule() {
    Scheduler scheduler = (Scheduler) ServiceLocator.getBean("quartzScheduler");
    String jobName;

    try {
      CronTriggerBean t = getTrigger();
      // setCronExpression parses the expression here and throws ParseException on a malformed one,
      // which is wrapped below before the scheduler is touched.
      t.setCronExpression(getCronExpression());
      jobName = t.getJobName();

      // Quartz returns null when no stored trigger matched the name and group; that case is only
      // logged as an error and not thrown.
      Date rescheduleJob = scheduler.rescheduleJob(t.getName(), t.getGroup(), t);
      if (rescheduleJob == null) {
        if (log.isErrorEnabled()) {
          log.error("Cron job " + jobName + " can't be rescheduled!");
        }
      } else {
        if (log.isInfoEnabled()) {
          log.info("Cron job " + jobName + " rescheduled at " + rescheduleJob.toString());
        }
      }

    } catch (SchedulerException e) {
      // Both checked exceptions are rethrown unchecked, so reschedule declares no throws clause.
      throw new RuntimeException(e);

    } catch (ParseException e) {
      throw new RuntimeException(e);
    }
  }

  private CronTriggerBean myTrigger;

  public CronTriggerBean getTrigger() {
    return myTrigger;
  }

  public void setTrigger(CronTriggerBean value) {
    myTrigger = value;
  }
}
