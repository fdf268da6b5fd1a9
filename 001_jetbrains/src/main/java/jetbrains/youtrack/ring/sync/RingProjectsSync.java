/*
 * Keeps Hub's copy of projects current: ProjectRingSyncAdapter exports new Project entities,
 * updates changed ones and removes deleted ones. Updates are forwarded only when shortName, name,
 * description or archived changed. The listener is subscribed for Project in startListening and
 * unsubscribed in stop, both through the events multiplexer bean.
 */
package jetbrains.youtrack.ring.sync;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.plugins.AppLifecycleListenerAdapter;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.listeners.EventsMultiplexerProxy;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;

public class RingProjectsSync extends AppLifecycleListenerAdapter {

  private EntityAdapter<Entity> listener = new RingReplicatingEntityAdapter<Entity>() {
    @Override
    protected void removed(Entity removed) {
      ProjectRingSyncAdapter.get().remove(removed);
    }

    @Override
    protected void updated(Entity old, Entity current) {
      ProjectRingSyncAdapter.get().update(current);
    }

    @Override
    protected void added(Entity added) {
      ProjectRingSyncAdapter.get().export(added);
    }

    @Override
    protected boolean areChangesInterestingForHub(Entity old, Entity current) {
      // Example: archiving a project changes archived, so update runs. Editing any property
      // outside these four sends nothing.
      return EntityOperations.hasChanges((TransientEntity) old, "shortName") ||
             EntityOperations.hasChanges((TransientEntity) old, "name") ||
             EntityOperations.hasChanges((TransientEntity) old, "description") ||
             EntityOperations.hasChanges((TransientEntity) old, "archived");
    }
  };

  public void startListening() {
    ((EventsMultiplexerProxy) ServiceLocator.getBean("eventsMultiplexerProxy")).addListener("Project", listener);
  }

  @Override
  public void stop() {
    ((EventsMultiplexerProxy) ServiceLocator.getBean("eventsMultiplexerProxy")).removeListener("Project", listener);
  }
}
