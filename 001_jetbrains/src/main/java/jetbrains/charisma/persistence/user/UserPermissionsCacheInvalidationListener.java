/*
 * Keeps the cached user permissions in step with the database. Entity listeners on seven entity
 * types call invalidate on the security bean when data read by the permission snapshot changes. As
 * a session listener, it also asks security to check validity after each flush. start creates and
 * registers the listeners and destroy removes them. The listener fields stay null until start
 * runs.
 */
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Set;

import jetbrains.charisma.persistence.security.Security;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientEntityChange;
import jetbrains.exodus.database.TransientStoreSessionListener;
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.events.IEntityListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.DisposableBean;

public class UserPermissionsCacheInvalidationListener implements TransientStoreSessionListener, DisposableBean {
  protected static Log log = LogFactory.getLog(UserPermissionsCacheInvalidationListener.class);

  private IEntityListener listenerProjectCustomField = null;
  private IEntityListener listenerCustomFieldPrototype = null;
  private IEntityListener rolesListener = null;
  private IEntityListener userRolesListener = null;
  private IEntityListener usersListener = null;
  private IEntityListener userGroupsListener = null;
  private IEntityListener projectsListener = null;

  /**
   * Called after a flush, so any invalidation raised by the listeners synchronously before the
   * flush is followed by this check once the flush completes.
   */
  public void flushed(@Nullable final Set<TransientEntityChange> entityChanges) {
    ((Security) ServiceLocator.getBean("security")).checkValid();
  }

  public void afterConstraintsFail(@NotNull final Set<DataIntegrityViolationException> dve) {
  }

  @Deprecated
  public void beforeFlushAfterConstraintsCheck(@Nullable final Set<TransientEntityChange> set) {
  }

  public void beforeFlush(@Nullable final Set<TransientEntityChange> entityChanges) {
  }

  public void start() {
    if (log.isDebugEnabled()) {
      log.debug("Adding listeners to invalidate cached user permissions to project custom fields");
    }
    // Any addition, removal or update of a project custom field invalidates, since the snapshot
    // holds the full ordered list of them.
    listenerProjectCustomField = new EntityAdapter<Entity>() {
      public void addedSyncBeforeFlush(final Entity added) {
        invalidate();
      }

      public void removedSyncBeforeFlush(Entity removed) {
        invalidate();
      }

      @Override
      public void updatedSyncBeforeFlush(Entity old, Entity current) {
        invalidate();
      }
    };

    // Only updates matter for prototypes, which feed the private-fields set.
    listenerCustomFieldPrototype = new EntityAdapter<Entity>() {
      @Override
      public void updatedSyncBeforeFlush(Entity old, Entity current) {
        invalidate();
      }
    };

    rolesListener = new EntityAdapter<Entity>() {
      @Override
      public void updatedSyncBeforeFlush(Entity old, Entity current) {
        // hasChanges is checked on the old entity; changes to a role's other properties leave the
        // cache alone.
        if (EntityOperations.hasChanges((TransientEntity) old, "permissions")) {
          invalidate();
        }
      }
    };

    userRolesListener = new EntityAdapter<Entity>() {
      @Override
      public void updatedSyncBeforeFlush(Entity old, Entity current) {
        invalidate();
      }
    };

    // New users invalidate because the snapshot covers every user. Updates only matter when group
    // membership or role assignments change.
    usersListener = new EntityAdapter<Entity>() {
      @Override
      public void addedSyncBeforeFlush(Entity added) {
        invalidate();
      }

      @Override
      public void updatedSyncBeforeFlush(Entity old, Entity current) {
        if (EntityOperations.hasChanges((TransientEntity) old, "groups") || EntityOperations.hasChanges((TransientEntity) old, "userRoles")) {
          invalidate();
        }
      }
    };

    userGroupsListener = new EntityAdapter<Entity>() {
      @Override
      public void updatedSyncBeforeFlush(Entity old, Entity current) {
        // Only changes to a group's role assignments invalidate.
        if (EntityOperations.hasChanges((TransientEntity) old, "groupRoles")) {
          invalidate();
        }
      }
    };

    projectsListener = new EntityAdapter<Entity>() {
      public void removedSyncBeforeFlush(final Entity removed) {
        invalidate();
      }

      public void updatedSyncBeforeFlush(Entity old, Entity current) {
        // archived and needsToContinueImport drive the archived set and the sorted project list. A
        // name change also invalidates; other project edits do not.
        if (EntityOperations.hasChanges((TransientEntity) old, "needsToContinueImport")
            || EntityOperations.hasChanges((TransientEntity) old, "archived") || EntityOperations.hasChanges((TransientEntity) old, "name")) {
          invalidate();
        }
      }

      public void addedSyncBeforeFlush(Entity added) {
        invalidate();
      }
    };
    // Each listener is registered under the entity type it watches; destroy removes them by the
    // same type names.
    EventsMultiplexer.getInstance().addListener("ProjectCustomField", listenerProjectCustomField);
    EventsMultiplexer.getInstance().addListener("CustomFieldPrototype", listenerCustomFieldPrototype);
    EventsMultiplexer.getInstance().addListener("Role", rolesListener);
    EventsMultiplexer.getInstance().addListener("UserRole", userRolesListener);
    EventsMultiplexer.getInstance().addListener("User", usersListener);
    EventsMultiplexer.getInstance().addListener("UserGroup", userGroupsListener);
    EventsMultiplexer.getInstance().addListener("Project", projectsListener);
  }

  public void destroy() throws Exception {
    EventsMultiplexer.removeListenerSafe("Project", projectsListener);
    EventsMultiplexer.removeListenerSafe("UserGroup", userGroupsListener);
    EventsMultiplexer.removeListenerSafe("User", usersListener);
    EventsMultiplexer.removeListenerSafe("UserRole", userRolesListener);
    EventsMultiplexer.removeListenerSafe("Role", rolesListener);
    EventsMultiplexer.removeListenerSafe("CustomFieldPrototype", listenerCustomFieldPrototype);
    EventsMultiplexer.removeListenerSafe("ProjectCustomField", listenerProjectCustomField);
  }

  private void invalidate() {
    ((Security) ServiceLocator.getBean("security")).invalidate();
  }
}
