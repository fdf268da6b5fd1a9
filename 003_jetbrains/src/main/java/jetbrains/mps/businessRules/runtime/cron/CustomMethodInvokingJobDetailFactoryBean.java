/*
 * Spring factory for Quartz job details that run a method call; the group can be given as any
 * object and is stored as its toString value.
 */
package jetbrains.mps.businessRules.runtime.cron;

import org.quartz.JobDetail;
import org.springframework.scheduling.quartz.MethodInvokingJobDetailFactoryBean;

/**
 * Marks all created job details as non-durable.
 */
public class CustomMethodInvokingJobDetailFactoryBean extends MethodInvokingJobDetailFactoryBean {
  public void setGroupObject(Object group) {
    setGroup(group.toString());
  }

  @Override
  protected void postProcessJobDetail(JobDetail detail) {
    detail.setDurability(false);
  }
}
