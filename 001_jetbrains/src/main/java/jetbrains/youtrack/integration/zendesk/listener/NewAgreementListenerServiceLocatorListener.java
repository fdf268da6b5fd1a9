/*
 * Registers a new AgreementListener for Agreement entity events after service locator init, so
 * that accepted agreements are sent to the remote help desk.
 */
package jetbrains.youtrack.integration.zendesk.listener;

import jetbrains.springframework.configuration.runtime.ServiceLocatorAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;

public class NewAgreementListenerServiceLocatorListener extends ServiceLocatorAdapter {

  @Override
  public void onAfterInit() {
    EventsMultiplexer.getInstance().addListener("Agreement", new AgreementListener());
  }
}
