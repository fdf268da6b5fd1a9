/*
 * Once the service locator has finished initialising, subscribes a new TrustStoragesListener to
 * events for the "TrustStorage" entity type through the shared EventsMultiplexer instance.
 */
package jetbrains.charisma.main;

import jetbrains.springframework.configuration.runtime.ServiceLocatorAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;

/**
 * Registers TrustStoragesListener for the trust storage, so a change of the trusted certificates
 * rebuilds the mail sender.
 */
public class TrustStoragesListenerServiceLocatorListener extends ServiceLocatorAdapter {
  public void onAfterInit() {
    EventsMultiplexer.getInstance().addListener("TrustStorage", new TrustStoragesListener());
  }
}
