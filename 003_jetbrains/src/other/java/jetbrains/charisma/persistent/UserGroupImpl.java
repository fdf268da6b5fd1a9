/*
 * Implements the behaviour of user group entities: a deletion guard with security logging,
 * membership and role queries, hierarchy navigation, access checks and constructors. Groups form a
 * tree through the to-one "parent" and to-many "children" links. Roles and ancestors are gathered
 * by recursing up the parent chain, while users and descendants are gathered by recursing down the
 * children, with results combined by query unions. One group flagged "allUsersGroup" stands for
 * every User entity rather than its own "users" link, and several methods branch on that flag.
 * That group is looked up once and cached in a static field until clearAllUsersGroup resets it.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.iterate.EntityIterableBase;
import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.SortOperations;
import jetbrains.exodus.query.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.queries.TextIndexOperations;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class UserGroupImpl extends BasePersistentClassImpl {

  /**
   * Cached result of getAllUsersGroup, shared by every caller because it is static, and reset to
   * null only by clearAllUsersGroup.
   */
  private static Entity ALL_USERS_GROUP;
  public static int ICON_MAX_WIDTH = 16;
  public static int ICON_MAX_HEIGHT = 16;

  /**
   * Registers this instance under "UserGroup", which is how the other methods here reach the
   * implementation for an entity through DnqUtils.getPersistentClassInstance.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance("UserGroup", this);
  }

  /**
   * Refuses to delete the group flagged allUsersGroup by throwing a validation exception, which
   * carries the entity when it is non-null. Any other group is logged to SecurityLog and then
   * removed by the base destructor.
   */
  @Override
  public void destructor(Entity entity) {
    if (((Boolean) PrimitiveAssociationSemantics.get(entity, "allUsersGroup", Boolean.class, null))) {
      throw EntityOperations.<Entity>equals(entity, null) ?
          new ConstraintsValidationException(new UserConstraintValidationException("Can't delete \"All Users\" group")) :
          new ConstraintsValidationException(new UserConstraintValidationException("Can't delete \"All Users\" group", (TransientEntity) entity));
    }
    String description = ((String) PrimitiveAssociationSemantics.get(entity, "description", String.class, null));
    // Example: a group named Devs with description "core team" logs "group Devs (core team)
    // deleted"; without a description it logs "group Devs deleted".
    SecurityLog.info("group " + ((String) PrimitiveAssociationSemantics.get(entity, "name", String.class, "All Users")) + ((description == null ? " deleted" : " (" + description + ") deleted")));
    super.destructor(entity);
  }

  /**
   * Returns the group's own groupRoles, and if it has a parent, unions them with the parent's
   * result, which recurses up to the root. A child group therefore gets every role of every
   * ancestor.
   */
  public Iterable<Entity> getUserRoles(Entity entity) {
    if (EntityOperations.<Entity>equals(AssociationSemantics.getToOne(entity, "parent"), null)) {
      return new StaticTypedIterableDecorator("UserRole", AssociationSemantics.getToMany(entity, "groupRoles"));
    } else {
      return QueryOperations.union(new StaticTypedIterableDecorator("UserRole", AssociationSemantics.getToMany(entity, "groupRoles")), ((UserGroupImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "parent"), "UserGroup")).getUserRoles(AssociationSemantics.getToOne(entity, "parent")));
    }
  }

  /**
   * A null or empty searchQuery returns the members unfiltered; otherwise the members go through
   * the text index search. For the all-users group the members are every User, searched by type,
   * instead of the users link.
   */
  public Iterable<Entity> getUsers(final String searchQuery, Entity entity) {
    return ((searchQuery == null || "".equals(searchQuery) ?
        ((((Boolean) PrimitiveAssociationSemantics.get(entity, "allUsersGroup", Boolean.class, null))).booleanValue() == true ?
            new TreeKeepingEntityIterable(null, "User", new QueryTree.GetAll()) :
            new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(entity, "users"))) :
        ((((Boolean) PrimitiveAssociationSemantics.get(entity, "allUsersGroup", Boolean.class, null))).booleanValue() == true ?
            TextIndexOperations.search("User", searchQuery) :
            TextIndexOperations.search(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(entity, "users")), searchQuery))));

  }

  /**
   * Uses the same membership rule as the search variant, without filtering: every User for the
   * all-users group, otherwise the users link.
   */
  public Iterable<Entity> getUsers(Entity entity) {
    return ((((Boolean) PrimitiveAssociationSemantics.get(entity, "allUsersGroup", Boolean.class, null))).booleanValue() == true ?
        new TreeKeepingEntityIterable(null, "User", new QueryTree.GetAll()) :
        new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(entity, "users")));

  }

  /**
   * Reads links added to users in the entity's transient state, so the entity must be a
   * TransientEntity or the cast fails.
   */
  public Iterable<Entity> getAdded(Entity entity) {
    return AssociationSemantics.getAddedLinks((TransientEntity) entity, "users");
  }

  /**
   * Counterpart of getAdded for links removed from users; the same TransientEntity cast applies.
   */
  public Iterable<Entity> getRemoved(Entity entity) {
    return AssociationSemantics.getRemovedLinks((TransientEntity) entity, "users");
  }

  /**
   * Starts with this group's users and unions in each child's result recursively, so members of
   * the whole subtree are gathered. For the all-users group the starting set already holds every
   * User.
   */
  public Iterable<Entity> getUsersIncludingChildrenGroups(Entity entity) {
    Iterable<Entity> result = ((UserGroupImpl) DnqUtils.getPersistentClassInstance(entity, "UserGroup")).getUsers(entity);
    for (Entity child : new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.getToMany(entity, "children"))) {
      result = QueryOperations.union(result, ((UserGroupImpl) DnqUtils.getPersistentClassInstance(child, "UserGroup")).getUsersIncludingChildrenGroups(child));
    }
    return result;
  }

  /**
   * Counts the users of the group and of all its descendant groups, as the size of the union built
   * by getUsersIncludingChildrenGroups.
   */
  public long getUsersCount(Entity group) {
    return QueryOperations.getSize(((UserGroupImpl) DnqUtils.getPersistentClassInstance(group, "UserGroup")).getUsersIncludingChildrenGroups(group));
  }

  /**
   * Returns every group except this one and its descendants. Choosing any excluded group as the
   * parent would close a cycle in the parent chain.
   */
  public Iterable<Entity> getPossibleParents(Entity entity) {
    return QueryOperations.exclude(QueryOperations.<Entity>exclude(new TreeKeepingEntityIterable(null, "UserGroup", new QueryTree.GetAll()), ((UserGroupImpl) DnqUtils.getPersistentClassInstance(entity, "UserGroup")).getDescendants(entity)), QueryOperations.<Entity>singleton(entity));
  }


  /**
   * Returns the direct children unioned with each child's descendants, recursively. A leaf group
   * yields an empty result.
   */
  public Iterable<Entity> getDescendants(Entity entity) {
    Iterable<Entity> res = new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.getToMany(entity, "children"));
    for (Entity child : new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.getToMany(entity, "children"))) {
      res = QueryOperations.union(res, ((UserGroupImpl) DnqUtils.getPersistentClassInstance(child, "UserGroup")).getDescendants(child));
    }
    return res;
  }

  /**
   * Walks the parent chain recursively: a root group gives an empty result, and each level adds
   * its parent to that parent's own ancestors. Example: for C under B under A, the result is A and
   * B.
   */
  public Iterable<Entity> getAncestors(Entity entity) {
    if (EntityOperations.<Entity>equals(AssociationSemantics.getToOne(entity, "parent"), null)) {
      return new StaticTypedIterableDecorator("UserGroup", EntityIterableBase.EMPTY);
    } else {
      return QueryOperations.union(((UserGroupImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "parent"), "UserGroup")).getAncestors(AssociationSemantics.getToOne(entity, "parent")), QueryOperations.<Entity>singleton(AssociationSemantics.getToOne(entity, "parent")));
    }
  }

  /**
   * For the all-users group, only READ with the READ_USER permission or UPDATE with
   * UPDATE_USERGROUP is allowed, and every other operation is refused. Other groups defer to the
   * current user's generic UserGroup permission for the operation.
   */
  public boolean isAccessible(Entity operation, Entity entity) {
    if (((Boolean) PrimitiveAssociationSemantics.get(entity, "allUsersGroup", Boolean.class, null))) {
      if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.READ_USER, CurrentUserResidence.getResident()) && EntityOperations.<Entity>equals(operation, OperationImpl.READ) || EntityOperations.<Entity>equals(operation, OperationImpl.UPDATE) && ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.UPDATE_USERGROUP, CurrentUserResidence.getResident())) {
        return true;
      } else {
        return false;
      }
    } else {
      return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission("UserGroup", operation, CurrentUserResidence.getResident());
    }
  }

  /**
   * True when the users link has pending changes on the transient entity.
   */
  public boolean hasUserChanges(Entity entity) {
    return EntityOperations.<Entity>hasChanges((TransientEntity) entity, "users");
  }


  // Full relevance if the group covers only the issue's project, half if it covers several projects.
  int getRelevance(Entity i, Entity entity) {
    if (EntityOperations.<Entity>equals(i, null)) {
      return 0;
    }
    // Example: if the group's roles cover projects A and B, an issue in A gives 50. If they cover
    // only A, it gives 100. An issue in C gives 0.
    Entity p = AssociationSemantics.getToOne(i, "project");
    Iterable<Entity> projects = ((UserGroupImpl) DnqUtils.getPersistentClassInstance(entity, "UserGroup")).getProjects(entity);
    if (QueryOperations.contains(projects, p)) {
      if (QueryOperations.getSize(projects) > 1) {
        return 50;
      }
      return 100;
    }
    return 0;
  }

  /**
   * Distinct projects reachable through the group's roles, including roles inherited from ancestor
   * groups through getUserRoles.
   */
  private Iterable<Entity> getProjects(Entity entity) {
    return QueryOperations.selectManyDistinct(((UserGroupImpl) DnqUtils.getPersistentClassInstance(entity, "UserGroup")).getUserRoles(entity), "projects");
  }


  /**
   * Creates a group, or fills in source when one is given, and attaches it under the single root
   * from UserGroupRootImpl.getRoot, which may create that root and the all-users group on first
   * use. Defaults: not the all-users group, named "New Users Group".
   */
  public static Entity constructor(Entity source) {
    Entity entity = EntityOperations.<Entity>equals(source, null) ? DnqUtils.getCurrentTransientSession().newEntity("UserGroup") : source;

    AggregationAssociationSemantics.setManyToOne(UserGroupRootImpl.getRoot(), "roots", "root", entity);

    PrimitiveAssociationSemantics.set(entity, "allUsersGroup", false, Boolean.class);
    PrimitiveAssociationSemantics.set(entity, "name", "New Users Group", String.class);

    SecurityLog.info("group " + ((String) PrimitiveAssociationSemantics.get(entity, "name", String.class, "All Users")) + " created");

    return entity;
  }

  /**
   * Unlike the other constructors, this one does not attach the group to the root.
   * UserGroupRootImpl's constructor uses it for the all-users group and makes that link itself.
   * The log prefix is "all users group " when the flag is set.
   */
  public static Entity constructor(String name, boolean allUsersGroup, Entity source) {
    Entity entity = EntityOperations.<Entity>equals(source, null) ? DnqUtils.getCurrentTransientSession().newEntity("UserGroup") : source;
    PrimitiveAssociationSemantics.set(entity, "allUsersGroup", allUsersGroup, Boolean.class);
    PrimitiveAssociationSemantics.set(entity, "name", name, String.class);
    SecurityLog.info((allUsersGroup ? "all users group " : "group ") + ((String) PrimitiveAssociationSemantics.get(entity, "name", String.class, "All Users")) + " created");
    return entity;
  }

  /**
   * Named variant of the default constructor: it attaches the group to the root and clears the
   * allUsersGroup flag.
   */
  public static Entity constructor(String name, Entity source) {
    Entity entity = EntityOperations.<Entity>equals(source, null) ? DnqUtils.getCurrentTransientSession().newEntity("UserGroup") : source;
    AggregationAssociationSemantics.setManyToOne(UserGroupRootImpl.getRoot(), "roots", "root", entity);
    PrimitiveAssociationSemantics.set(entity, "name", name, String.class);
    PrimitiveAssociationSemantics.set(entity, "allUsersGroup", false, Boolean.class);
    SecurityLog.info("group " + ((String) PrimitiveAssociationSemantics.get(entity, "name", String.class, "All Users")) + " created");
    return entity;
  }

  /**
   * On the first call, queries for the first group with allUsersGroup set and caches it
   * statically. Later calls return the cached entity without querying until clearAllUsersGroup
   * runs.
   */
  public static Entity getAllUsersGroup() {
    if (EntityOperations.<Entity>equals(ALL_USERS_GROUP, null)) {
      ALL_USERS_GROUP = QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "UserGroup", new QueryTree.PropertyEqual("allUsersGroup", Boolean.TRUE)));
    }
    return ALL_USERS_GROUP;
  }

  /**
   * Returns the first group whose name equals the given name; nothing here enforces unique names.
   */
  public static Entity findUserGroup(String name) {
    return QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "UserGroup", new QueryTree.PropertyEqual("name", name)));
  }

  /**
   * Returns all groups in ascending order of name, using a comparator built from a selector that
   * reads each group's name.
   */
  public static Iterable<Entity> getGroupsSortedByName() {
    return SortOperations.sort("UserGroup", "name", null, SortOperations.toComparator(new ISelector<Entity, Comparable>() {
      public Comparable select(Entity it) {
        return ((String) PrimitiveAssociationSemantics.get(it, "name", String.class, "All Users"));
      }
    }), true);
  }

  /**
   * Lists the project's assignee groups sorted by name, then the current user's groups other than
   * the all-users group sorted by name. Distinct then makes a group found in both lists appear
   * once.
   */
  public static Iterable<Entity> getSortedGroupsForVisibility(Entity project) {
    return QueryOperations.distinct(QueryOperations.concat(SortOperations.sort("UserGroup", "name", new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.getToMany(project, "assigneeGroups")), SortOperations.toComparator(new ISelector<Entity, Comparable>() {
      public Comparable select(Entity it) {
        return ((String) PrimitiveAssociationSemantics.get(it, "name", String.class, "All Users"));
      }
    }), true), SortOperations.sort("UserGroup", "name", ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getUserGroupsExcludingAllUsersGroup(CurrentUserResidence.getResident()), SortOperations.toComparator(new ISelector<Entity, Comparable>() {
      public Comparable select(Entity it) {
        return ((String) PrimitiveAssociationSemantics.get(it, "name", String.class, "All Users"));
      }
    }), true)));
  }

  /**
   * Orders groups the same way as the project variant, but pools the assignee groups of the
   * projects of every selected issue. A null context yields an empty result; with no selected
   * issues, only the user's own groups remain.
   */
  public static Iterable<Entity> getSortedGroupsForVisibility(final Context context) {
    if (context == null) {
      return new StaticTypedIterableDecorator("UserGroup", EntityIterableBase.EMPTY);
    }
    Iterable<Entity> assigneeGroups = new StaticTypedIterableDecorator("UserGroup", EntityIterableBase.EMPTY);
    for (Entity issue : Sequence.fromIterable(context.getSelectedIssues())) {
      assigneeGroups = (assigneeGroups == null ? new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.getToMany(AssociationSemantics.<Entity>getToOne(issue, "project"), "assigneeGroups")) : QueryOperations.concat(assigneeGroups, new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.getToMany(AssociationSemantics.<Entity>getToOne(issue, "project"), "assigneeGroups"))));
    }
    Iterable<Entity> res = SortOperations.sort("UserGroup", "name", assigneeGroups, SortOperations.toComparator(new ISelector<Entity, Comparable>() {
      public Comparable select(Entity it) {
        return ((String) PrimitiveAssociationSemantics.get(it, "name", String.class, "All Users"));
      }
    }), true);
    res = QueryOperations.concat(res, SortOperations.sort("UserGroup", "name", ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getUserGroupsExcludingAllUsersGroup(CurrentUserResidence.getResident()), SortOperations.toComparator(new ISelector<Entity, Comparable>() {
      public Comparable select(Entity it) {
        return ((String) PrimitiveAssociationSemantics.get(it, "name", String.class, "All Users"));
      }
    }), true));
    // Duplicates arise both when issues share a project and when a group is in both sections;
    // distinct removes them.
    return Sequence.fromIterable(res).distinct();
  }

  /**
   * Makes the next getAllUsersGroup call query the store again.
   */
  public static void clearAllUsersGroup() {
    ALL_USERS_GROUP = null;
  }

}
