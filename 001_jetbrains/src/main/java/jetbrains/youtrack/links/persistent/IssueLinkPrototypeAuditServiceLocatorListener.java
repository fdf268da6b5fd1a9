/*
 * Once the service locator has initialised, subscribes to IssueLinkPrototype entity events to
 * write security-log lines and keep the prototype registry and linkAssociationsCache in step.
 * Creation registers the prototype, logs it and refreshes the cache. An update logs only when the
 * entity has changes, but always refreshes the cache. Removal logs and unregisters before the
 * flush, and refreshes the cache in the later removedSync callback.
 */
package jetbrains.youtrack.links.persistent;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.SecurityLog;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.springframework.configuration.runtime.ServiceLocatorAdapter;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueLinkPrototypeAuditServiceLocatorListener extends ServiceLocatorAdapter {

  @Override
  public void onAfterInit() {
    EventsMultiplexer.getInstance().addListener("IssueLinkPrototype", new EntityAdapter<Entity>() {
      @Override
      public void addedSync(final Entity added) {
        // Registered before the cache is refreshed below.
        IssueLinkPrototypeLifecycleListener.registerPrototype(added);
        SecurityLog.info("issue link prototype " + ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(added, "IssueLinkPrototype")).getNameWithIdAndRoles(added) + " created");
        ((LinkAssociationsCache) ServiceLocator.getBean("linkAssociationsCache")).refresh();
        super.addedSync(added);
      }

      @Override
      public void updatedSync(final Entity old, final Entity current) {
        // Logging depends on recorded changes; the cache refresh below runs either way.
        if (EntityOperations.hasChangesExcepting((TransientEntity) old)) {
          SecurityLog.info("issue link prototype " + ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(old, "IssueLinkPrototype")).getNameWithIdAndRoles(old) + " changed to " + ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(current, "IssueLinkPrototype")).getNameWithIdAndRoles(current));
        }
        ((LinkAssociationsCache) ServiceLocator.getBean("linkAssociationsCache")).refresh();
        super.updatedAsync(old, current);
      }

      @Override
      public void removedSyncBeforeFlush(final Entity removed) {
        // Runs before the flush; the log reads the entity's name, id and roles at this point.
        SecurityLog.info("issue link prototype " + ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(removed, "IssueLinkPrototype")).getNameWithIdAndRoles(removed) + " removed");
        super.removedSyncBeforeFlush(removed);
        // Unregistered after the superclass handler has run.
        IssueLinkPrototypeLifecycleListener.unRegisterPrototype(removed);
      }

      @Override
      public void removedSync(final Entity removed) {
        ((LinkAssociationsCache) ServiceLocator.getBean("linkAssociationsCache")).refresh();
        super.removedSync(removed);
      }
    });
  }
}
