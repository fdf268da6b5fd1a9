/*
 * Persists OpenID provider descriptors keyed by an integer id and returns an existing one or
 * creates it on demand. getOrCreate first queries without a lock. Only on a miss does it lock on
 * the global OpenIdSettings bean and repeat the query before calling constructor, so callers
 * racing for the same missing id in one JVM create it once.
 */
package jetbrains.charisma.openid.persistence;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class OpenIdProviderDescriptorImpl extends BasePersistentClassImpl {

  private static String __ENTITY_TYPE__ = "OpenIdProviderDescriptor";

  public OpenIdProviderDescriptorImpl() {
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(final int id, final String _entityType_) {
    final Entity instance = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(instance, "id", id, Integer.class);
    return instance;
  }

  public static Entity constructor(final int id) {
    return (Entity)((OpenIdProviderDescriptorImpl)DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(id, __ENTITY_TYPE__);
  }

  /**
   * The second query inside the lock is what prevents a duplicate, because another thread may have
   * created the descriptor between the first miss and getting the monitor. Callers that use
   * constructor directly skip both checks.
   */
  public static Entity getOrCreate(final int id) {
    Entity result;
    Iterable<Entity> descriptors = QueryOperations.query(null, "OpenIdProviderDescriptor", new PropertyEqual("id", id));
    result = QueryOperations.getFirst(descriptors);
    if (EntityOperations.equals(result, null)) {
      final Object monitor = ((Entity)ServiceLocator.getBean("openIdSettings"));

      synchronized (monitor) {
        descriptors = QueryOperations.query(null, "OpenIdProviderDescriptor", new PropertyEqual("id", id));
        result = QueryOperations.getFirst(descriptors);
        if (EntityOperations.equals(result, null)) {
          result = OpenIdProviderDescriptorImpl.constructor(id);
        }
      }
    }
    return result;
  }

}
