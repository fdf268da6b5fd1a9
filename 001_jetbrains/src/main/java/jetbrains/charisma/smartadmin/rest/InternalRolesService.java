/*
 * Implements the role part of the REST admin API over the entity store. It lists, reads, creates,
 * renames and deletes Role entities, edits their permission sets, and reads or replaces the role
 * grants held by users and groups. Every request first resolves its names through
 * EntityGetterUtil, then reads or writes entity properties and links through the association
 * helpers. Results are turned into the REST value types RoleRef, Role, Permission and UserRole,
 * and lists are copied into new ArrayLists before they are returned. The class has no fields, so
 * nothing is kept between calls and all data lives in the store.
 */
package jetbrains.charisma.smartadmin.rest;

import org.apache.commons.lang.StringUtils;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

import jetbrains.charisma.persistence.security.RoleImpl;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.security.UserRoleImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.smartadmin.user2.UserHelper;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.GenericSort;
import jetbrains.exodus.query.LinksEqualDecorator;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class InternalRolesService implements RolesService {
  /**
   * Logs its creation to standard output and does no other setup.
   */
  public InternalRolesService() {
    System.out.println("InternalRolesService is created");
  }

  /**
   * Queries every Role entity and sorts them by lowercased name, so letter case does not change
   * the order: "Admin" sorts as "admin". Each role is then mapped to a RoleRef that carries only
   * the name. A role with no name appears as "<no role>", and that same default is also its sort
   * key.
   */
  public List<RoleRef> getAllRoles() {
    return ListSequence.fromListWithValues(new ArrayList<RoleRef>(), Sequence.fromIterable(((Iterable<Entity>) QueryOperations.query(QueryOperations.queryGetAll("Role"), "Role", new GenericSort(null, SortOperations.toComparator(new ISelector<Entity, Comparable>() {
      public Comparable select(Entity it) {
        return ((String) PrimitiveAssociationSemantics.get(it, "name", String.class, "<no role>")).toLowerCase();
      }
    }), true)))).select(new ISelector<Entity, RoleRef>() {
      public RoleRef select(Entity it) {
        return new RoleRef((String) PrimitiveAssociationSemantics.get(it, "name", String.class, "<no role>"));
      }
    }));
  }

  /**
   * Resolves the role through EntityGetterUtil with the flag true. Returns its name together with
   * its description, which is stored as a blob and read back as a string.
   */
  public Role getRoleByName(String role) {
    Entity r = EntityGetterUtil.getRole(role, true);
    return new Role((String) PrimitiveAssociationSemantics.get(r, "name", String.class, "<no role>"), PrimitiveAssociationSemantics.getBlobAsString(r, "description"));
  }

  /**
   * The lookup runs with the flag false and its result is discarded. It serves only as a step
   * taken before RoleImpl.constructor creates the new entity. The description is then written as a
   * blob.
   */
  public void createRole(String role, String description) {
    EntityGetterUtil.getRole(role, false);
    Entity r = RoleImpl.constructor(role);
    PrimitiveAssociationSemantics.setBlob(r, "description", description);
  }

  /**
   * Applies a partial update and returns the name the role had before the call. A null description
   * leaves the stored one unchanged. A rename happens only when newName is non-null, non-empty and
   * differs from the current name. For role "dev", a newName of "dev" or "" keeps the name, while
   * "qa" renames it and still returns "dev".
   */
  public String updateRole(String role, String newName, String description) {
    Entity r = EntityGetterUtil.getRole(role, true);
    if (description != null) {
      PrimitiveAssociationSemantics.setBlob(r, "description", description);
    }
    // Read before the rename below, so the returned value is the old name even when the role is
    // renamed.
    String oldName = (String) PrimitiveAssociationSemantics.get(r, "name", String.class, "<no role>");
    if (newName != null && newName.length() > 0 && notEqualNullSafe(newName, oldName)) {
      // Looks up the new name with the flag false before the name property is changed; the result
      // is not used.
      EntityGetterUtil.getRole(newName, false);
      PrimitiveAssociationSemantics.set(r, "name", newName, String.class);
    }
    return oldName;
  }

  /**
   * Resolves the role and returns whatever Response ResponseUtil.deleted produces for that entity.
   */
  public Response deleteRole(String role) {
    return ResponseUtil.deleted(EntityGetterUtil.getRole(role, true));
  }

  /**
   * Reads the role's permissions link and adapts it through RoleImpl.fromDeprecated into stored
   * Permission objects. These are sorted by name() and mapped to the REST Permission with the name
   * and humanized name. The fully qualified Permission is the stored one; the short name is the
   * REST value type.
   */
  public List<Permission> getPermissions(String role) {
    return ListSequence.fromListWithValues(new ArrayList<Permission>(), Sequence.fromIterable(((Iterable<jetbrains.charisma.persistence.security.Permission>) RoleImpl.fromDeprecated(AssociationSemantics.getToMany(EntityGetterUtil.getRole(role, true), "permissions")))).sort(new ISelector<jetbrains.charisma.persistence.security.Permission, Comparable<?>>() {
      public Comparable<?> select(jetbrains.charisma.persistence.security.Permission it) {
        return it.name();
      }
    }, true).select(new ISelector<jetbrains.charisma.persistence.security.Permission, Permission>() {
      public Permission select(jetbrains.charisma.persistence.security.Permission it) {
        return new Permission(it.name(), it.getHumanizedName());
      }
    }));
  }

  /**
   * Resolves both the role and the permission first. The persistent RoleImpl behind the entity
   * then receives the permission together with the raw entity r.
   */
  public void addPermission(String role, String permission) {
    Entity r = EntityGetterUtil.getRole(role, true);
    jetbrains.charisma.persistence.security.Permission p = EntityGetterUtil.getPermission(permission, true);
    ((RoleImpl) DnqUtils.getPersistentClassInstance(r, "Role")).addPermission(p, r);
  }

  /**
   * Mirrors addPermission, calling removePermission on the same resolved pair.
   */
  public void deletePermission(String role, String permission) {
    Entity r = EntityGetterUtil.getRole(role, true);
    jetbrains.charisma.persistence.security.Permission p = EntityGetterUtil.getPermission(permission, true);
    ((RoleImpl) DnqUtils.getPersistentClassInstance(r, "Role")).removePermission(p, r);
  }

  /**
   * Builds one UserRole per legacy role grant of the user. Each holds the name of the linked Role
   * plus a map from each linked project's shortName to its name.
   */
  public List<UserRole> getUserRoles(String login) {
    Entity user = EntityGetterUtil.getUser(login, true);
    return ListSequence.fromListWithValues(new ArrayList<UserRole>(), Sequence.fromIterable(UserHelper.getUserRolesLegacy(user)).select(new ISelector<Entity, UserRole>() {
      public UserRole select(Entity it) {
        // Keyed by shortName, so if two projects share a shortName only the later one's name is
        // kept. A project without a name is stored under IssueFolderImpl.getNullName() instead.
        Map<String, String> projects = MapSequence.fromMap(new HashMap<String, String>());
        Sequence.fromIterable(AssociationSemantics.getToMany(it, "projects")).visitAll(new IVisitor<Entity>() {
          public void visit(Entity it) {
            MapSequence.fromMap(projects).put(PrimitiveAssociationSemantics.get(it, "shortName", String.class, null), PrimitiveAssociationSemantics.get(it, "name", String.class, IssueFolderImpl.getNullName()));
          }
        });
        // A grant whose role has no name reports "<no role>".
        return new UserRole((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(it, "role"), "name", String.class, "<no role>"), projects);
      }
    }));
  }

  /**
   * Same mapping as getUserRoles, but over the groupRoles link of the resolved group instead of
   * the user's legacy roles.
   */
  public List<UserRole> getGroupRoles(String group) {
    return ListSequence.fromListWithValues(new ArrayList<UserRole>(), Sequence.fromIterable(AssociationSemantics.getToMany(EntityGetterUtil.getUserGroup(group, true), "groupRoles")).select(new ISelector<Entity, UserRole>() {
      public UserRole select(Entity it) {
        Map<String, String> projects = MapSequence.fromMap(new HashMap<String, String>());
        Sequence.fromIterable(AssociationSemantics.getToMany(it, "projects")).visitAll(new IVisitor<Entity>() {
          public void visit(Entity it) {
            MapSequence.fromMap(projects).put(PrimitiveAssociationSemantics.get(it, "shortName", String.class, null), PrimitiveAssociationSemantics.get(it, "name", String.class, IssueFolderImpl.getNullName()));
          }
        });
        return new UserRole((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(it, "role"), "name", String.class, "<no role>"), projects);
      }
    }));
  }

  /**
   * Finds the single grant of the named role inside the group. Returns it in the same
   * shortName-to-name form as the list methods.
   */
  public UserRole getGroupRole(String group, String role) {
    Entity ug = EntityGetterUtil.getUserGroup(group, true);
    Entity ur = EntityGetterUtil.getUserRole(ug, role, true);
    Map<String, String> projects = MapSequence.fromMap(new HashMap<String, String>());
    Sequence.fromIterable(AssociationSemantics.getToMany(ur, "projects")).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        MapSequence.fromMap(projects).put(PrimitiveAssociationSemantics.get(it, "shortName", String.class, null), PrimitiveAssociationSemantics.get(it, "name", String.class, IssueFolderImpl.getNullName()));
      }
    });
    return new UserRole((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(ur, "role"), "name", String.class, "<no role>"), projects);
  }

  /**
   * Replaces the group's grant with the one described by the body, then answers with a created
   * response pointing at the URL for group and role. The stored grant uses the role name inside
   * userRoleJaxb, while the URL uses the role argument, so the two names can differ.
   */
  public Response addGroupRole(String group, String role, UserRole userRoleJaxb) {
    Entity ug = EntityGetterUtil.getUserGroup(group, true);
    replaceRole(ug, userRoleJaxb);
    return ResponseUtil.created(RestAdminUrls.getUserRoleUrl(group, role));
  }

  /**
   * Removes only the grant entity linking the group to the role; the Role itself stays. Returns a
   * plain 200 OK response.
   */
  public Response deleteGroupRole(String group, String role) {
    Entity ug = EntityGetterUtil.getUserGroup(group, true);
    Entity ur = EntityGetterUtil.getUserRole(ug, role, true);
    EntityOperations.remove(ur);
    return Response.ok().build();
  }

  /**
   * Drops any grant of the named role the group already holds and creates a fresh one over the
   * chosen projects.
   */
  private void replaceRole(Entity ug, UserRole userRoleJaxb) {
    Entity r = EntityGetterUtil.getRole(userRoleJaxb.getName(), true);
    // A null projectRef list means every Project in the store. A non-null list, even an empty one,
    // uses only the projects it names, each resolved by id. So null gives all projects and []
    // gives none.
    Iterable<Entity> projects = (userRoleJaxb.getProjectRef() == null ? QueryOperations.queryGetAll("Project") : ListSequence.fromList(userRoleJaxb.getProjectRef()).select(new ISelector<ProjectRef, Entity>() {
      public Entity select(ProjectRef it) {
        return EntityGetterUtil.getProject(it.getId(), true);
      }
    }));

    // Looks among the group's user roles for the first one whose linked Role has the given name.
    Entity ur = QueryOperations.getFirst(QueryOperations.query(((UserGroupImpl) DnqUtils.getPersistentClassInstance(ug, "UserGroup")).getUserRoles(ug), "UserRole", new LinksEqualDecorator("role", new PropertyEqual("name", userRoleJaxb.getName()), "Role")));
    // The old grant is removed before the new one is created, so the new grant replaces it instead
    // of sitting next to it.
    if (!(EntityOperations.equals(ur, null))) {
      EntityOperations.remove(ur);
    }
    UserRoleImpl.createRoleWithCheck(r, projects, ((UserGroupImpl) DnqUtils.getPersistentClassInstance(ug, "UserGroup")).getUserRoles(ug), ug, false);
  }

  /**
   * Returns true when the values differ, treating two nulls as equal. ("a","a") gives false and
   * (null,null) gives false. (null,"a") gives true, and ("a",null) gives true through equals.
   */
  private static boolean notEqualNullSafe(Object first, Object second) {
    return first != null ? !(first.equals(second)) : first != second;
  }
}
