/*
 * Sends each creation and each change of the ApplicationMetaData entity to Hub through
 * MetaDataRingSyncAdapter, with no filter on which properties changed. Deletions are not
 * propagated. The listener is registered for that entity type in start and unregistered in stop.
 */
package jetbrains.youtrack.ring.sync;

import jetbrains.charisma.plugins.AppLifecycleListenerAdapter;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.listeners.EventsMultiplexerProxy;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;

public class RingMetaDataSync extends AppLifecycleListenerAdapter {

  private EntityAdapter<Entity> listener = new RingReplicatingEntityAdapter<Entity>() {
    @Override
    protected void added(Entity added) {
      MetaDataRingSyncAdapter.get().add(added);
    }

    @Override
    protected void updated(Entity old, Entity current) {
      MetaDataRingSyncAdapter.get().update(current);
    }

    @Override
    protected void removed(Entity removed) {
      //do nothing
    }

    @Override
    protected boolean areChangesInterestingForHub(Entity old, Entity current) {
      // Always true, so any update, whichever property it touches, triggers
      // MetaDataRingSyncAdapter.update.
      return true;
    }
  };


  @Override
  public void start() {
    ((EventsMultiplexerProxy) ServiceLocator.getBean("eventsMultiplexerProxy")).addListener("ApplicationMetaData", listener);
  }

  @Override
  public void stop() {
    ((EventsMultiplexerProxy) ServiceLocator.getBean("eventsMultiplexerProxy")).removeListener("ApplicationMetaData", listener);
  }
}
