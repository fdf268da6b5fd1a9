/*
 * Pushes UserGroup changes to Hub through GroupRingSyncAdapter: new groups are exported, changed
 * groups updated and deleted groups removed. Updates pass only if name, description, addNewUser,
 * groupRoles or icon changed. startListening attaches the listener to the events multiplexer for
 * UserGroup, and stop detaches it. Nothing is sent until startListening has been called.
 */
package jetbrains.youtrack.ring.sync;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.plugins.AppLifecycleListenerAdapter;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.listeners.EventsMultiplexerProxy;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;

public class RingGroupsSync extends AppLifecycleListenerAdapter {

  private EntityAdapter<Entity> listener = new RingReplicatingEntityAdapter<Entity>() {
    @Override
    protected void removed(Entity removed) {
      GroupRingSyncAdapter.get().remove(removed);
    }

    @Override
    protected void updated(Entity old, Entity current) {
      GroupRingSyncAdapter.get().update(current);
    }

    @Override
    protected void added(Entity added) {
      // New groups go through export rather than add, unlike the configuration listeners.
      GroupRingSyncAdapter.get().export(added);
    }

    @Override
    protected boolean areChangesInterestingForHub(Entity old, Entity current) {
      // A change limited to other associations, such as the group's users, sends nothing to Hub.
      return EntityOperations.hasChanges((TransientEntity) old, "name") ||
             EntityOperations.hasChanges((TransientEntity) old, "description") ||
             EntityOperations.hasChanges((TransientEntity) old, "addNewUser") ||
             EntityOperations.hasChanges((TransientEntity) old, "groupRoles") ||
             EntityOperations.hasChanges((TransientEntity) old, "icon");
    }
  };

  public void startListening() {
    ((EventsMultiplexerProxy) ServiceLocator.getBean("eventsMultiplexerProxy")).addListener("UserGroup", listener);
  }

  @Override
  public void stop() {
    ((EventsMultiplexerProxy) ServiceLocator.getBean("eventsMultiplexerProxy")).removeListener("UserGroup", listener);
  }
}
