/*
 * Holds a permissions snapshot: one BasePermissionsData per user, keyed by the user's local entity
 * id, plus a second map for other keys. preloadUsers collects every user's key for subclasses that
 * build the entries.
 */
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.exodus.core.dataStructures.hash.HashMap;
import jetbrains.exodus.core.dataStructures.hash.LongHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class BaseUserPermissionsCacheData {
  protected static Log log = LogFactory.getLog(BaseUserPermissionsCacheData.class);

  /**
   * Keyed by getUserKey, which yields the entity's local id.
   */
  protected final LongHashMap<BasePermissionsData> userPermissions;
  protected final Map<Object, BasePermissionsData> permissions;

  public BaseUserPermissionsCacheData() {
    super();

    userPermissions = new LongHashMap<BasePermissionsData>();
    permissions = new HashMap<Object, BasePermissionsData>();
  }

  protected long[] preloadUsers() {
    final long time = System.nanoTime();
    // The array is sized from a count taken before the loop, so the loop expects no more users
    // than that count.
    final long[] allUsers = new long[QueryOperations.getSize(UserImpl.all())];
    int i = 0;
    for (Entity user : UserImpl.all()) {
      final long userKey = getUserKey(user);
      // A negative key means a null user or one without an id, and it aborts the preload.
      if (userKey < 0) {
        throw new IllegalStateException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UserPermissionsCacheData.Null_user_from_getAll_for_some_reason", new Object[]{}));
      }
      allUsers[i++] = userKey;
    }
    final long preloadTime = System.nanoTime() - time;
    if (log.isDebugEnabled()) {
      // Integer division truncates, so 1.9 s of preloading is logged as 1s.
      log.debug("Finish preloading users in: " + (preloadTime / 1000000000L) + "s");
    }
    return allUsers;
  }

  protected long getUserKey(Entity user) {
    // -1 marks "no key" for a null user or a missing id.
    if (EntityOperations.equals(user, null)) {
      return -1;
    }
    final EntityId id = user.getId();
    if (id == null) {
      return -1;
    }
    return id.getLocalId();
  }

}
