/*
 * Listens to UserRole entities and, on add, update or removal, pushes the owning user to Hub
 * through UserRingSyncAdapter. Every change counts as interesting. The push is skipped for users
 * that are missing, removed or not yet exported. The listener is registered only when
 * startListening() is called with permission management on, and stop() removes it.
 */
package jetbrains.youtrack.ring.sync;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.plugins.AppLifecycleListenerAdapter;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.listeners.EventsMultiplexerProxy;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;

/**
 * Sends a user's roles to Hub again whenever one of the user's UserRole entries changes. Group
 * roles travel with the group (see RingGroupsSync).
 */
public class RingUserRolesSync extends AppLifecycleListenerAdapter {
  private EntityAdapter<Entity> listener = new RingReplicatingEntityAdapter<Entity>() {
    @Override
    protected boolean areChangesInterestingForHub(Entity old, Entity current) {
      // Any edit to a role entry can change the user's roles on Hub, so no change is filtered out.
      return true;
    }

    @Override
    protected void removed(Entity removed) {
      // For a removed entry, the user link is read from the removed entity itself.
      updateUser(removed);
    }

    @Override
    protected void updated(Entity old, Entity current) {
      updateUser(current);
    }

    @Override
    protected void added(Entity added) {
      updateUser(added);
    }

    private void updateUser(Entity userRole) {
      Entity user = AssociationSemantics.getToOne(userRole, "user");
      // A deleted user, or one never exported, has no Hub counterpart to update.
      if (!(EntityOperations.equals(user, null)) && !(EntityOperations.isRemoved(user)) && UserRingSyncAdapter.get().isExported(user)) {
        UserRingSyncAdapter.get().update(user);
      }
    }
  };

  public void startListening() {
    // Roles are sent to Hub only with permission management on, checked once here.
    if (AbstractEntityRingSyncAdapter.isPermissionManagementEnabled()) {
      ((EventsMultiplexerProxy) ServiceLocator.getBean("eventsMultiplexerProxy")).addListener("UserRole", this.listener);
    }
  }

  @Override
  public void stop() {
    ((EventsMultiplexerProxy) ServiceLocator.getBean("eventsMultiplexerProxy")).removeListener("UserRole", this.listener);
  }
}
