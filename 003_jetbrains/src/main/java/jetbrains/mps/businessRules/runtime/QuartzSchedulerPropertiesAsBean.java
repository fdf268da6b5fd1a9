package jetbrains.mps.businessRules.runtime;

import java.util.Properties;

/**
 * Allows autowiring of all Quartz properties represented by {@linkplain Properties Properties}.
 */
public class QuartzSchedulerPropertiesAsBean extends Properties {
  public QuartzSchedulerPropertiesAsBean() {
  }

  /**
   * Bean-style setter so a container can set the org.quartz.threadPool.class property by name.
   */
  public void setDatabaseThreadPoolClassName(String name) {
    this.setProperty("org.quartz.threadPool.class", name);
  }

  public String getDatabaseThreadPoolClassName() {
    return this.getProperty("org.quartz.threadPool.class");
  }
}
