/*
 * On application start, registers the work item association through BaseWorkItemImpl; stop does
 * nothing.
 */
package jetbrains.youtrack.timetracking.plugin;

import jetbrains.charisma.plugins.AppLifecycleListener;
import jetbrains.youtrack.timetracking.persistence.BaseWorkItemImpl;

public class TimeTrackingAppListener implements AppLifecycleListener {

  public TimeTrackingAppListener() {
  }

  public void stop() {
    // Nothing to do.
  }

  public void start() {
    BaseWorkItemImpl.registerAssociation();
  }
}
