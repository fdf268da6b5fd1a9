/*
 * Registers the Spring bean named nhdIssueListener for Issue entity events once the service
 * locator has finished initialising, so that issue updates reach the help desk ticket push.
 */
package jetbrains.youtrack.integration.zendesk.listener;

import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.springframework.configuration.runtime.ServiceLocatorAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;

public class AddIssueListenerServiceLocatorListener extends ServiceLocatorAdapter {

  @Override
  public void onAfterInit() {
    EventsMultiplexer.getInstance().addListener("Issue", (NHDIssueListener) ServiceLocator.getBean("nhdIssueListener"));
  }
}
