/*
 * Registers, when constructed, a listener on Project entity updates. When a project's shortName
 * changes, it empties the whole issueIdCache, which maps strings to entity ids. Changes to any
 * other project field leave the cache untouched.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.core.dataStructures.ObjectCache;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;

public class IssueCacheListener {

  public IssueCacheListener() {
    EventsMultiplexer.getInstance().addListener("Project", new EntityAdapter<Entity>() {
      public void updatedSync(Entity old, Entity current) {
        if (EntityOperations.hasChanges((TransientEntity) old, "shortName")) {
          final ObjectCache<String,EntityId> cache = (ObjectCache<String,EntityId>) ServiceLocator.getBean("issueIdCache");
          // Clears the cache while holding its lock, so other code that synchronizes on the same
          // cache object cannot run alongside the clear.
          synchronized (cache) {
            cache.clear();
          }
        }
      }
    });
  }

}
