/*
 * Builds a snapshot of every user's permissions by loading users, group memberships, user and
 * group role assignments, projects and custom fields in bulk. It then derives one PermissionData
 * per distinct combination of role assignments and groups. The constructor does all the work: the
 * preload helpers each return maps keyed by an entity's local id. The main loop then looks each
 * user up in those maps. Users whose role assignments and groups produce the same handle share one
 * PermissionData instance, held in the inherited permissions map, and userPermissions maps each
 * user key to its instance.
 */
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.exodus.core.dataStructures.NanoSet;
import jetbrains.exodus.core.dataStructures.Pair;
import jetbrains.exodus.core.dataStructures.hash.LongHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.GenericSort;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class UserPermissionsCacheData extends BaseUserPermissionsCacheData {
  private static final Log log = LogFactory.getLog(UserPermissionsCacheData.class);

  UserPermissionsCacheData() {
    if (log.isTraceEnabled()) {
      // At trace level a new Throwable is passed so the log records the call stack that triggered
      // the rebuild.
      log.trace("Start (re)calculating user permissions", new Throwable());
    } else if (log.isDebugEnabled()) {
      log.debug("Start (re)calculating user permissions");
    }
    long time = System.nanoTime();
    long[] allUsers = preloadUsers();
    Entity allUsersGroup = ((Entity) ServiceLocator.getBean("allUsersGroup"));
    // Shared single-element group set for users who belong to no group; each such user is given
    // the all-users group only.
    NanoSet set = new NanoSet(allUsersGroup);
    LongHashMap<Set<Entity>> userData = preloadGroups();
    PermissionData.InitParams params = new PermissionData.InitParams();
    params.allGroupsData = preloadGroupRoles();
    LongHashMap<Pair<Set<Entity>, Set<Entity>>> userRoles = preloadUserRoles();
    // Keeps only permissions whose persistent class is IssueWorkItem, IssueComment, Issue or
    // Project.
    params.issueRelatedPermissions = SetSequence.fromSetWithValues(new HashSet<Permission>(), Sequence.fromIterable(Sequence.fromArray(Permission.values())).where(new IWhereFilter<Permission>() {
      public boolean accept(Permission it) {
        String permClass = it.getPersistentClass();
        return (nullSafeEqualsSecond(permClass, "IssueWorkItem") || nullSafeEqualsAlt(permClass, "IssueComment") || nullSafeEquals(permClass, "Issue") || nullSafeEqualsThird(permClass, "Project"));
      }
    }));
    params.archivedProjects = SetSequence.fromSetWithValues(new HashSet<Entity>(), QueryOperations.query(null, "Project", new PropertyEqual("archived", true)));
    // Projects still flagged needsToContinueImport are left out; the rest are copied into a
    // mutable list so they can be sorted in place.
    params.sortedProjects = new ArrayList<Entity>(Sequence.fromIterable(QueryOperations.query(null, "Project", new UnaryNot(new PropertyEqual("needsToContinueImport", true)))).toListSequence());
    Collections.sort(params.sortedProjects, UserImpl.PROJECT_COMPARATOR);
    // All project custom fields, ordered by the ordinal read through getOrdinalNoCache.
    params.allProjectCustomFields = Sequence.fromIterable(QueryOperations.query(QueryOperations.queryGetAll("ProjectCustomField"), "ProjectCustomField", new GenericSort(null, SortOperations.toComparator(new ISelector<Entity, Comparable>() {
      public Comparable select(Entity it) {
        return ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(it, "ProjectCustomField")).getOrdinalNoCache(it);
      }
    }), true))).toListSequence();
    params.privateFields = SetSequence.fromSetWithValues(new HashSet<Entity>(), CustomFieldPrototypeImpl.filterPrivate(QueryOperations.queryGetAll("CustomFieldPrototype")));
    if (log.isDebugEnabled()) {
      long preloadTime = System.nanoTime() - time;
      // Integer division by 10^9 truncates to whole seconds, so a 1.8 s preload logs as 1s.
      log.debug("Finish preloading security principals in: " + preloadTime / 1000000000 + "s");
    }
    for (long userKey : allUsers) {
      Pair<Set<Entity>, Set<Entity>> pair = userRoles.get(userKey);
      Set<Entity> o = userData.get(userKey);
      // A user with no UserRole entries gets empty assignment and role sets rather than null.
      Set<Entity> ur = (pair == null ? Collections.<Entity>emptySet() : pair.getFirst());
      Set<Entity> r = (pair == null ? Collections.<Entity>emptySet() : pair.getSecond());
      // The handle is computed before the all-users group is added below, so it covers only the
      // user's own assignments and explicit groups.
      String handle = PermissionData.createHandle(ur, (Iterable<Entity>) o);
      // Identical handles reuse the already computed PermissionData instead of building another.
      if (permissions.containsKey(handle)) {
        userPermissions.put(userKey, permissions.get(handle));
      } else {
        if (o == null) {
          o = set;
        } else {
          // Adds the all-users group to the preloaded set itself, the same set object held in
          // userData.
          o.add(allUsersGroup);
        }
        PermissionData data = new PermissionData(ur, r, o, handle, params);
        userPermissions.put(userKey, data);
        permissions.put(handle, data);
      }
    }
    if (log.isDebugEnabled()) {
      time = System.nanoTime() - time;
      log.debug("Finish calculating user permissions in: " + time / 1000000000 + "s");
    }
  }

  /**
   * Groups UserRole entities that link to a user by that user's local id. The pair's first set
   * holds the UserRole entities and the second holds their roles. Example: two assignments of the
   * same role to one user give a first set of size 2 and a second set of size 1.
   */
  private LongHashMap<Pair<Set<Entity>, Set<Entity>>> preloadUserRoles() {
    LongHashMap<Pair<Set<Entity>, Set<Entity>>> userRoles = new LongHashMap<Pair<Set<Entity>, Set<Entity>>>();
    for (Entity userRole : QueryOperations.query(null, "UserRole", new UnaryNot(new LinkEqual("user", null)))) {
      Entity user = AssociationSemantics.getToOne(userRole, "user");
      long id = user.getId().getLocalId();
      Pair<Set<Entity>, Set<Entity>> pair = userRoles.get(id);
      Set<Entity> ur;
      Set<Entity> r;
      if (pair == null) {
        ur = new jetbrains.exodus.core.dataStructures.hash.HashSet<Entity>();
        r = new jetbrains.exodus.core.dataStructures.hash.HashSet<Entity>();
        pair = new Pair<Set<Entity>, Set<Entity>>(ur, r);
        userRoles.put(id, pair);
      } else {
        ur = pair.getFirst();
        r = pair.getSecond();
      }
      ur.add(userRole);
      r.add(AssociationSemantics.getToOne(userRole, "role"));
    }
    return userRoles;
  }

  /**
   * Same grouping as preloadUserRoles, but keyed by the local id of the UserRole's userGroup. Only
   * assignments with a userGroup link are included.
   */
  private LongHashMap<Pair<Set<Entity>, Set<Entity>>> preloadGroupRoles() {
    LongHashMap<Pair<Set<Entity>, Set<Entity>>> userRoles = new LongHashMap<Pair<Set<Entity>, Set<Entity>>>();
    for (Entity userRole : QueryOperations.query(null, "UserRole", new UnaryNot(new LinkEqual("userGroup", null)))) {
      Entity userGroup = AssociationSemantics.getToOne(userRole, "userGroup");
      long id = userGroup.getId().getLocalId();
      Pair<Set<Entity>, Set<Entity>> pair = userRoles.get(id);
      Set<Entity> ur;
      Set<Entity> r;
      if (pair == null) {
        ur = new jetbrains.exodus.core.dataStructures.hash.HashSet<Entity>();
        r = new jetbrains.exodus.core.dataStructures.hash.HashSet<Entity>();
        pair = new Pair<Set<Entity>, Set<Entity>>(ur, r);
        userRoles.put(id, pair);
      } else {
        ur = pair.getFirst();
        r = pair.getSecond();
      }
      ur.add(userRole);
      r.add(AssociationSemantics.getToOne(userRole, "role"));
    }
    return userRoles;
  }

  /**
   * Inverts group membership: for each group's users, records the group under the user's local id,
   * giving user id to the set of groups containing that user.
   */
  private LongHashMap<Set<Entity>> preloadGroups() {
    LongHashMap<Set<Entity>> userGroups = new LongHashMap<Set<Entity>>();
    for (Entity userGroup : QueryOperations.queryGetAll("UserGroup")) {
      for (Entity user : AssociationSemantics.<Entity>getToMany(userGroup, "users")) {
        long id = user.getId().getLocalId();
        Set<Entity> set = userGroups.get(id);
        if (set == null) {
          set = new jetbrains.exodus.core.dataStructures.hash.HashSet<Entity>();
          userGroups.put(id, set);
        }
        set.add(userGroup);
      }
    }
    return userGroups;
  }

  private static boolean nullSafeEquals(Object left, Object right) {
    // Null-tolerant equality: a null left side matches only a null right side.
    return (left != null ? left.equals(right) : left == right);
  }

  private static boolean nullSafeEqualsAlt(Object left, Object right) {
    return (left != null ? left.equals(right) : left == right);
  }

  private static boolean nullSafeEqualsSecond(Object left, Object right) {
    return (left != null ? left.equals(right) : left == right);
  }

  private static boolean nullSafeEqualsThird(Object left, Object right) {
    return (left != null ? left.equals(right) : left == right);
  }
}
