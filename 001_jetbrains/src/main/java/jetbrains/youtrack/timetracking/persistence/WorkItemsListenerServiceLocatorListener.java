/*
 * Once the service locator has initialised, registers one new WorkItemsListener for IssueWorkItem
 * entity events with the shared events multiplexer, so the time spent totals follow work item
 * changes.
 */
package jetbrains.youtrack.timetracking.persistence;

import jetbrains.springframework.configuration.runtime.ServiceLocatorAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;

public class WorkItemsListenerServiceLocatorListener extends ServiceLocatorAdapter {

  public WorkItemsListenerServiceLocatorListener() {
  }

  @Override
  public void onAfterInit() {
    EventsMultiplexer.getInstance().addListener("IssueWorkItem", new WorkItemsListener());
  }
}
