/*
 * Replicates NotificationsConfig entities to Hub: added entities go to
 * NotificationsConfigRingSyncAdater.add and each update goes to its update method. Removals are
 * ignored. start fetches the events multiplexer bean and subscribes the listener for
 * NotificationsConfig. stop looks the bean up again and unsubscribes the same listener instance.
 */
package jetbrains.youtrack.ring.sync;

import jetbrains.charisma.plugins.AppLifecycleListenerAdapter;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.listeners.EventsMultiplexerProxy;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;

public class RingNotificationsConfigSync extends AppLifecycleListenerAdapter {

  private EntityAdapter<Entity> listener = new RingReplicatingEntityAdapter<Entity>() {
    @Override
    protected void added(Entity added) {
      NotificationsConfigRingSyncAdater.get().add(added);
    }

    @Override
    protected void updated(Entity old, Entity current) {
      NotificationsConfigRingSyncAdater.get().update(current);
    }

    @Override
    protected void removed(Entity removed) {
      //do nothing
    }

    @Override
    protected boolean areChangesInterestingForHub(Entity old, Entity current) {
      // There is no property check, so each update is forwarded unless Hub notifications are
      // suspended for the thread.
      return true;
    }
  };


  public void start() {
    EventsMultiplexerProxy em = (EventsMultiplexerProxy) ServiceLocator.getBean("eventsMultiplexerProxy");
    em.addListener("NotificationsConfig", listener);
  }

  public void stop() {
    EventsMultiplexerProxy em = (EventsMultiplexerProxy) ServiceLocator.getBean("eventsMultiplexerProxy");
    em.removeListener("NotificationsConfig", listener);
  }
}
