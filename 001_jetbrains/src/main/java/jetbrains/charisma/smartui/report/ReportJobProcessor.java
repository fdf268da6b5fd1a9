/*
 * Job processor for reports whose thread count comes from the system property
 * jetbrains.youtrack.reportThreadCount.
 */
package jetbrains.charisma.smartui.report;

import webr.framework.controller.BeanContainerAwareThreadDelegatingJobProcessor;

public class ReportJobProcessor extends BeanContainerAwareThreadDelegatingJobProcessor {

  public ReportJobProcessor(String jobProcessorId) {
    super(jobProcessorId, getMyThreadCount());
  }

  public void afterPropertiesSet() throws Exception {

  }

  private static int getMyThreadCount() {
    // Integer.getInteger returns 1 when the property is absent or not a valid integer.
    return Integer.getInteger("jetbrains.youtrack.reportThreadCount", 1);
  }
}
