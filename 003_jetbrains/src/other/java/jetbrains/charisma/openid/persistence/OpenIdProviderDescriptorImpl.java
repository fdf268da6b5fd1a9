/*
 * Persists OpenIdProviderDescriptor entities keyed by an integer id; the settings'
 * enabledDescriptors link to them to mark a provider as enabled. getOrCreate looks the id up in
 * the caller's current session and creates the entity there when none exists, rechecking under a
 * static lock.
 */
package jetbrains.charisma.openid.persistence;

import com.jetbrains.teamsys.database.BasePersistentClass;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class OpenIdProviderDescriptorImpl extends BasePersistentClass {

  private static Object SYNC_OBJECT = new Object();

  public OpenIdProviderDescriptorImpl() {
  }

  public void run() {
    DnqUtils.setPersistentClassInstance("OpenIdProviderDescriptor", this);
  }

  /**
   * Sets id on a new entity, or on _entity when one is given.
   */
  public static Entity constructor(final int id, Entity _entity) {
    Entity entity;
    if (EntityOperations.equals(_entity, null)) {
      entity = DnqUtils.getCurrentTransientSession().newEntity("OpenIdProviderDescriptor");
    } else {
      entity = _entity;
    }
    PrimitiveAssociationSemantics.set(entity, "id", id, Integer.class);
    return entity;
  }

  /**
   * Opens no session of its own and runs entirely in the caller's current session.
   */
  public static Entity getOrCreate(final int id) {
    Entity result = QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "OpenIdProviderDescriptor", new QueryTree.PropertyEqual("id", id)));
    if (EntityOperations.equals(result, null)) {
      synchronized (SYNC_OBJECT) {
        // Second lookup under the lock, so two threads in this JVM cannot both create the same id.
        result = QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "OpenIdProviderDescriptor", new QueryTree.PropertyEqual("id", id)));
        if (EntityOperations.equals(result, null)) {
          result = OpenIdProviderDescriptorImpl.constructor(id, null);
        }
      }
    }
    return result;
  }
}
