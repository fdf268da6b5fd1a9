/*
 * Mirrors role changes into the hub. An anonymous entity adapter hands each added, updated or
 * removed "Role" entity to the role sync adapter, which exports, updates or removes it. Updates
 * are gated on changes to the name, description or permissions. startListening attaches the
 * adapter to the events multiplexer only when permission management is enabled, and stop detaches
 * it.
 */
package jetbrains.youtrack.ring.sync;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.plugins.AppLifecycleListenerAdapter;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.listeners.EventsMultiplexerProxy;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;

public class RingRolesSync extends AppLifecycleListenerAdapter {
  private EntityAdapter<Entity> listener = new RingReplicatingEntityAdapter<Entity>() {
    @Override
    protected boolean areChangesInterestingForHub(Entity old, Entity current) {
      // The old entity is cast to TransientEntity for the change check. Only these three
      // properties count, so a change limited to any other property returns false.
      return EntityOperations.hasChanges((TransientEntity) old, "name") ||
             EntityOperations.hasChanges((TransientEntity) old, "description") ||
             EntityOperations.hasChanges((TransientEntity) old, "permissions") ;
    }

    @Override
    protected void removed(Entity removed) {
      RoleRingSyncAdapter.get().remove(removed);
    }

    @Override
    protected void updated(Entity old, Entity current) {
      RoleRingSyncAdapter.get().update(current);
    }

    @Override
    protected void added(Entity added) {
      RoleRingSyncAdapter.get().export(added);
    }
  };

  public void startListening() {
    if (AbstractEntityRingSyncAdapter.isPermissionManagementEnabled()) {
      ((EventsMultiplexerProxy) ServiceLocator.getBean("eventsMultiplexerProxy")).addListener("Role", this.listener);
    }
  }

  /**
   * The listener is removed without checking the permission-management flag, so stop runs the same
   * way whether or not startListening attached it.
   */
  @Override
  public void stop() {
    ((EventsMultiplexerProxy) ServiceLocator.getBean("eventsMultiplexerProxy")).removeListener("Role", this.listener);
  }
}
