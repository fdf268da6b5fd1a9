/*
 * Answers permission questions about a user, mostly by handing them to a UserPermissionsCache that
 * this instance creates on first use. Each cached query first calls checkCacheCreated, which
 * builds and recalculates the cache if none exists yet. invalidate and checkValid do nothing
 * before that point. getPermissionToProjectInMemory does not use the cache: it builds the
 * permission-to-project map directly from the user's in-memory roles. The per-project
 * hasPermission answers by binary search over a project list sorted with PROJECT_COMPARATOR.
 */
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.security.RoleImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinksEqualDecorator;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class YouTrackSecurityImpl extends AbstractYouTrackSecurity {

  /**
   * volatile so that a cache assigned on one thread is visible to other threads.
   */
  protected volatile UserPermissionsCache userPermissionsCache;

  public YouTrackSecurityImpl() {
    super();
  }

  /**
   * The cache is created and fully recalculated on the first call; later calls reuse it.
   */
  public void checkCacheCreated() {
    if (userPermissionsCache == null) {
      userPermissionsCache = new UserPermissionsCache();
      userPermissionsCache.recalculate();
    }
  }

  @Override
  public Map<Permission, List<Entity>> getPermissionToProject(Entity user) {
    checkCacheCreated();
    return userPermissionsCache.getPermissionToProject(user);
  }

  @Override
  public Map<Permission, List<Entity>> getPermissionToProjectInMemory(final Entity user, final boolean withImporting) {
    // Sets are used so that a project reached through several roles is counted once per
    // permission.
    final Map<Permission, Set<Entity>> permissionToProjects = new HashMap<Permission, Set<Entity>>();
    Sequence.fromIterable(((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getUserRolesInMemory(user)).visitAll(new IVisitor<Entity>() {
      public void visit(Entity ur) {
        for (Permission perm : Sequence.fromIterable(RoleImpl.fromDeprecated(AssociationSemantics.getToMany(AssociationSemantics.getToOne(ur, "role"), "permissions")))) {
          Set<Entity> projects = permissionToProjects.get(perm);
          if (projects == null) {
            projects = new HashSet<Entity>();
            permissionToProjects.put(perm, projects);
          }
          Iterable<Entity> projectsList;
          // A user role with no projects grants its permissions on every Project.
          if (Sequence.fromIterable(AssociationSemantics.getToMany(ur, "projects")).isEmpty()) {
            projectsList = QueryOperations.queryGetAll("Project");
          } else {
            projectsList = AssociationSemantics.getToMany(ur, "projects");
          }
          // Unless withImporting is set, projects whose needsToContinueImport or archived property
          // is true are dropped. A project with neither property set passes, because each test is
          // a negated equality.
          if (!(withImporting)) {
            projectsList = QueryOperations.query(projectsList, "Project", new And(new UnaryNot(new PropertyEqual("needsToContinueImport", Boolean.TRUE)), new UnaryNot(new PropertyEqual("archived", Boolean.TRUE))));
          }
          for (Entity p : Sequence.fromIterable(projectsList)) {
            // Removed project entities are skipped.
            if (!(EntityOperations.isRemoved(p))) {
              projects.add(p);
            }
          }
        }
      }
    });
    Map<Permission, List<Entity>> result = new HashMap<Permission, List<Entity>>();
    for (Map.Entry<Permission, Set<Entity>> perm : permissionToProjects.entrySet()) {
      // Each list is sorted by PROJECT_COMPARATOR so that callers can binary-search it with the
      // same comparator.
      ArrayList value = new ArrayList<Entity>(perm.getValue());
      Collections.sort(value, UserImpl.PROJECT_COMPARATOR);
      result.put(perm.getKey(), value);
    }
    return result;
  }

  @Override
  public boolean hasPermission(Entity user, Permission permission) {
    checkCacheCreated();
    return userPermissionsCache.hasPermission(user, permission);
  }

  @Override
  public boolean hasPermission(Entity user, Permission permission, Entity project) {
    List<Entity> projects = getProjects(user, permission, false);
    // A null list means the permission is not held, which gives false. binarySearch returns a
    // non-negative index only when the project is found, and that is valid only because the list
    // is sorted by the same comparator.
    return (projects == null) ? false : Collections.binarySearch(projects, project, UserImpl.PROJECT_COMPARATOR) >= 0;
  }

  @Override
  public Iterable<Entity> getPermittedProjectCustomFields(Entity user, boolean sorted, boolean read) {
    checkCacheCreated();
    return userPermissionsCache.getPermittedProjectCustomFields(user, sorted, read);
  }

  @Override
  public Iterable<Entity> getPermittedProjectCustomFields(Entity user, Entity bundle, boolean sorted, boolean read) {
    checkCacheCreated();
    return userPermissionsCache.getPermittedProjectCustomFields(user, bundle, sorted, read);
  }

  @Override
  public Iterable<Entity> getPermittedProjectCustomFields(Entity user, boolean sorted, boolean read, Entity prototype) {
    checkCacheCreated();
    return userPermissionsCache.getPermittedProjectCustomFields(user, sorted, read, prototype);
  }

  @Override
  public Iterable<Entity> getUserGroups(Entity user) {
    checkCacheCreated();
    return userPermissionsCache.getUserGroups(user);
  }

  @Override
  public boolean hasRole(Entity user, String roleName) {
    checkCacheCreated();
    // True when any cached user role points to a Role whose "name" equals roleName.
    return !QueryOperations.isEmpty(QueryOperations.query(userPermissionsCache.getUserRoles(user), "UserRole", new LinksEqualDecorator("role", new PropertyEqual("name", roleName), "Role")));
  }

  @Override
  public void invalidate() {
    // With no cache built yet there is nothing to invalidate; the next cached query builds a fresh
    // one.
    if (userPermissionsCache != null) {
      userPermissionsCache.invalidate();
    }
  }

  @Override
  public void checkValid() {
    if (userPermissionsCache != null) {
      userPermissionsCache.checkValid();
    }
  }
}
