/*
 * Mirrors CaptchaConfig entity changes to Hub through CaptchaConfigRingSyncAdapter while the
 * application runs. start registers the listener with the events multiplexer for the CaptchaConfig
 * type, and stop unregisters the same instance. Additions are sent as add and updates as update,
 * but updates go out only when enabled, privateKey or publicKey changed. Removals are ignored.
 */
package jetbrains.youtrack.ring.sync;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.plugins.AppLifecycleListenerAdapter;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.listeners.EventsMultiplexerProxy;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;

public class RingCaptchaConfigSync extends AppLifecycleListenerAdapter {

  /**
   * One listener instance is kept so that stop removes exactly what start added.
   */
  private EntityAdapter<Entity> listener = new RingReplicatingEntityAdapter<Entity>() {
    @Override
    protected void added(Entity added) {
      CaptchaConfigRingSyncAdapter.get().add(added);
    }

    @Override
    protected void updated(Entity old, Entity current) {
      CaptchaConfigRingSyncAdapter.get().update(current);
    }

    @Override
    protected void removed(Entity removed) {
      //do nothing
    }

    @Override
    protected boolean areChangesInterestingForHub(Entity old, Entity current) {
      // hasChanges is read from the old entity. If only other properties changed, this returns
      // false and no update reaches Hub.
      return EntityOperations.hasChanges((TransientEntity) old, "enabled") ||
             EntityOperations.hasChanges((TransientEntity) old, "privateKey") ||
             EntityOperations.hasChanges((TransientEntity) old, "publicKey");
    }
  };


  public void start() {
    EventsMultiplexerProxy em = (EventsMultiplexerProxy) ServiceLocator.getBean("eventsMultiplexerProxy");
    em.addListener("CaptchaConfig", listener);
  }

  public void stop() {
    EventsMultiplexerProxy em = (EventsMultiplexerProxy) ServiceLocator.getBean("eventsMultiplexerProxy");
    em.removeListener("CaptchaConfig", listener);
  }
}
