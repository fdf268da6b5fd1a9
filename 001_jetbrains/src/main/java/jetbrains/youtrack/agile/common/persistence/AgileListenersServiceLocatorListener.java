/*
 * Once the service locator has finished initialising, registers four entity listeners with the
 * events multiplexer, each keyed by an entity type name, including AgileListener for "Agile".
 */
package jetbrains.youtrack.agile.common.persistence;

import jetbrains.springframework.configuration.runtime.ServiceLocatorAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;

public class AgileListenersServiceLocatorListener extends ServiceLocatorAdapter {
  public void onAfterInit() {
    EventsMultiplexer.getInstance().addListener("LocalizableField", new ColumnsListener());
    EventsMultiplexer.getInstance().addListener("Agile", new AgileListener());
    EventsMultiplexer.getInstance().addListener("ProjectVersion", new VersionsListener());
    EventsMultiplexer.getInstance().addListener("User", new AgileBannedUsersListener());
  }
}
