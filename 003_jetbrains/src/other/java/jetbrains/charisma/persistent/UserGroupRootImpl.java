/*
 * Manages the single root entity that aggregates user groups, creating it together with the
 * all-users group the first time it is requested. It also offers static queries over groups.
 * getRoot caches the root in a static field, and when the store has no root it creates and commits
 * one. The listing queries keep only groups that UserGroupImpl.isAccessible lets the current user
 * read.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class UserGroupRootImpl extends BasePersistentClassImpl {

  /**
   * Cached root; it is public and static, so it is shared and readable directly.
   */
  public static Entity ROOT;

  public void run() {
    DnqUtils.setPersistentClassInstance("UserGroupRoot", this);
  }

  /**
   * Builds the root and the all-users group through the UserGroupImpl constructor that does not
   * link to the root itself, then aggregates that group under the new root.
   */
  private static Entity constructor(Entity source) {
    Entity entity = EntityOperations.<Entity>equals(source, null) ? DnqUtils.getCurrentTransientSession().newEntity("UserGroupRoot") : source;
    Entity ug = UserGroupImpl.constructor("All Users", true, null);
    AggregationAssociationSemantics.setManyToOne(entity, "roots", "root", ug);
    return entity;
  }

  /**
   * The fast path returns the cached root without locking. Otherwise, under the class lock, the
   * root is re-read from the store; if it is absent, it is created and written with an
   * intermediate commit so later lookups find it.
   */
  public static Entity getRoot() {
    if (!(EntityOperations.<Entity>equals(ROOT, null))) {
      return ROOT;
    }
    synchronized (UserGroupRootImpl.class) {
      ROOT = QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "UserGroupRoot", new QueryTree.GetAll()));
      if (EntityOperations.<Entity>equals(ROOT, null)) {
        ROOT = UserGroupRootImpl.constructor(null);
        DnqUtils.getCurrentTransientSession().intermediateCommit();
      }
      return ROOT;
    }

  }

  /**
   * Groups with no parent that the current user may read.
   */
  public static Iterable<Entity> getRootGroups() {
    return Sequence.fromIterable(new TreeKeepingEntityIterable(null, "UserGroup", new QueryTree.LinkEqual("parent", null))).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return ((UserGroupImpl) DnqUtils.getPersistentClassInstance(it, "UserGroup")).isAccessible(OperationImpl.READ, it);
      }
    });
  }

  /**
   * Every group except the all-users group, limited to those the current user may read.
   */
  public static Iterable<Entity> getAllGroups() {
    return Sequence.fromIterable(new TreeKeepingEntityIterable(null, "UserGroup", new QueryTree.UnaryNot(new QueryTree.PropertyEqual("allUsersGroup", Boolean.TRUE)))).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return ((UserGroupImpl) DnqUtils.getPersistentClassInstance(it, "UserGroup")).isAccessible(OperationImpl.READ, it);
      }
    });
  }

  /**
   * Delegates to UserGroupImpl's cached lookup, which getAllUsersGroupSequence wraps in a
   * one-element sequence.
   */
  public static Entity getAllUsersGroup() {
    return QueryOperations.getFirst(UserGroupRootImpl.getAllUsersGroupSequence());
  }

  public static Iterable<Entity> getAllUsersGroupSequence() {
    return QueryOperations.<Entity>singleton(UserGroupImpl.getAllUsersGroup());
  }


}
