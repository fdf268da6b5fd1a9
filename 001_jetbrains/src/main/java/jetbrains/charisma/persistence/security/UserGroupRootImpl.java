/*
 * Defines the persistence behaviour of the "UserGroupRoot" entity together with static lookups of
 * user groups. Creating a root also creates a new all-users group and aggregates it under the
 * root. getRootGroups and getAllGroups query UserGroup entities and keep only those for which
 * isAccessible(Operation.READ) holds. run() must register this instance before constructor() can
 * find it.
 */
package jetbrains.charisma.persistence.security;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class UserGroupRootImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "UserGroupRoot";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    Entity ug = UserGroupImpl.constructor(UserGroupImpl.getAllUsersGroupNameInLocale(), true, true);
    AggregationAssociationSemantics.setManyToOne(entity, "roots", "root", ug);
    return entity;
  }

  public static Entity constructor() {
    return ((UserGroupRootImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  /**
   * Reads the root from the "userGroupRoot" bean rather than querying the store.
   */
  public static Entity getRoot() {
    return (Entity) ServiceLocator.getBean("userGroupRoot");
  }

  /**
   * Top-level groups are those with no parent. Groups the caller cannot READ are dropped without
   * an error.
   */
  public static Iterable<Entity> getRootGroups() {
    return Sequence.fromIterable(QueryOperations.query(null, "UserGroup", new LinkEqual("parent", null))).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return ((UserGroupImpl) DnqUtils.getPersistentClassInstance(it, "UserGroup")).isAccessible(Operation.READ, it);
      }
    });
  }

  public static Iterable<Entity> getAllGroups() {
    // Returns every group except those flagged allUsersGroup, again filtered by READ access.
    return Sequence.fromIterable(QueryOperations.query(null, "UserGroup", new UnaryNot(new PropertyEqual("allUsersGroup", Boolean.TRUE)))).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return ((UserGroupImpl) DnqUtils.getPersistentClassInstance(it, "UserGroup")).isAccessible(Operation.READ, it);
      }
    });
  }

  public static Entity getAllUsersGroup() {
    // Wraps UserGroupImpl.getAllUsersGroup in a one-element sequence and returns its first item.
    return QueryOperations.getFirst(UserGroupRootImpl.getAllUsersGroupSequence());
  }


  public static Iterable<Entity> getAllUsersGroupSequence() {
    return QueryOperations.singleton(UserGroupImpl.getAllUsersGroup());
  }

}
