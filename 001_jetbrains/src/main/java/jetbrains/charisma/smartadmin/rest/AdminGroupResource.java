/*
 * Serves the admin REST endpoints for user groups under /admin/group. It lists, reads, creates,
 * updates and deletes a group, manages the roles the group holds per project, and sets or clears
 * its icon. Each handler first checks the permission it needs, then resolves the group by its name
 * through EntityGetterUtil and reads or changes the persistent entity inside the transaction
 * opened by TransactionalResourceFilter. Replies are built by ResponseUtil or by wrapper beans
 * such as UserGroupRef and UserGroupBean. Role assignment edits go through replaceRole, which
 * drops any existing assignment of the same role before creating the new one.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.sun.jersey.spi.container.ResourceFilters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.security.UserRoleImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinksEqualDecorator;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.runtime.TransactionalResourceFilter;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.runtime.requestProcessor.FileUploadRequestProcessor;
import jetbrains.teamsys.dnq.runtime.files.PersistentFileImpl;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.fileupload.disk.DiskFileItem;

@Path("/admin/group")
@Produces({MediaType.APPLICATION_XML + ";" + "charset=UTF-8", MediaType.APPLICATION_JSON + ";" + "charset=UTF-8"})
@ResourceFilters({TransactionalResourceFilter.class})
public class AdminGroupResource implements Resource {

  public AdminGroupResource() {
  }

  @GET
  public List<UserGroupRef> get() {
    RequirePermissionSecurityConstraint.check(jetbrains.charisma.persistence.security.Permission.READ_USERGROUP, null);
    final List<UserGroupRef> result = new ArrayList<UserGroupRef>();
    // Every UserGroup entity, sorted by its name property, is wrapped in a UserGroupRef and copied
    // into the result list.
    final Iterable<Entity> groups = QueryOperations.query(QueryOperations.queryGetAll("UserGroup"), "UserGroup", new SortByProperty(null, "name", true));
    result.addAll(ListSequence.fromListWithValues(new ArrayList<UserGroupRef>(), Sequence.fromIterable(groups).select(new ISelector<Entity, UserGroupRef>() {
      public UserGroupRef select(Entity it) {
        return new UserGroupRef(it);
      }
    })));
    return result;
  }

  @GET
  @Path("/visible")
  public List<UserGroupRef> get_Visible() {
    IsLoggedInSecurityConstraint.check();
    Entity resident = CurrentUserResidence.getResident();
    // The resident entity is viewed through its User persistent class so that
    // getVisibleUserGroupsSorted can be called; the resident is passed back in as the entity to
    // act on, and the order that call returns is kept in the reply.
    UserImpl user = (UserImpl) DnqUtils.getPersistentClassInstance(resident, "User");
    Iterable<Entity> visibleGroups = user.getVisibleUserGroupsSorted(resident);
    return Sequence.fromIterable(visibleGroups).select(new ISelector<Entity, UserGroupRef>() {
      public UserGroupRef select(Entity it) {
        return new UserGroupRef(it);
      }
    }).toListSequence();
  }

  @GET
  @Path("/{group}")
  public UserGroupBean get_Group(@PathParam("group") String groupId) {
    RequirePermissionSecurityConstraint.check(jetbrains.charisma.persistence.security.Permission.READ_USERGROUP, null);
    // The group is resolved by the name given in the path and then wrapped in the bean.
    final Entity userGroup = EntityGetterUtil.getUserGroup(groupId, true);
    return new UserGroupBean(userGroup);
  }

  @PUT
  @Path("/{group}")
  public Response put_Group(@PathParam("group") String groupId, @QueryParam("description") String description, @QueryParam("autoJoin") Boolean autoJoin) {
    RequirePermissionSecurityConstraint.check(jetbrains.charisma.persistence.security.Permission.CREATE_USERGROUP, null);
    // check exists
    EntityGetterUtil.getUserGroup(groupId, false);
    // The path segment becomes the new group's name; the group is created only after the lookup
    // above has returned.
    Entity userGroup = UserGroupImpl.constructor(groupId);
    PrimitiveAssociationSemantics.set(userGroup, "description", description, String.class);
    // A missing autoJoin query parameter is stored as false, so addNewUser is always set on a new
    // group.
    PrimitiveAssociationSemantics.set(userGroup, "addNewUser", autoJoin != null ? autoJoin : false, Boolean.class);
    // The reply points at the URL built from the same path name, so PUT on /admin/group/dev
    // answers with the URL for group dev.
    return ResponseUtil.created(RestAdminUrls.getUserGroupUrl(groupId));
  }

  @POST
  @Path("/{group}")
  public Response post_Group(@PathParam("group") String groupId, @QueryParam("newName") String newName, @QueryParam("description") String description, @QueryParam("autoJoin") Boolean autoJoin) {
    RequirePermissionSecurityConstraint.check(jetbrains.charisma.persistence.security.Permission.UPDATE_USERGROUP, null);
    Entity userGroup = EntityGetterUtil.getUserGroup(groupId, true);
    // Only parameters that were sent are applied. A null description or autoJoin leaves the stored
    // value as it is, while an empty description is still written.
    if (description != null) {
      PrimitiveAssociationSemantics.set(userGroup, "description", description, String.class);
    }
    if (autoJoin != null) {
      PrimitiveAssociationSemantics.set(userGroup, "addNewUser", autoJoin, Boolean.class);
    }
    // The current name is read before any rename so that it can be reported in the response; when
    // the stored name is null, the all-users group name for the locale is used instead.
    String oldName = PrimitiveAssociationSemantics.get(userGroup, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
    // A rename happens only for a non-empty newName that differs from the current name. For
    // example, oldName dev with newName dev, or with an empty newName, leaves the name alone.
    if (newName != null && newName.length() > 0 && isNotEqual(newName, oldName)) {
      // The lookup is called with false, as in put_Group, and runs before the name changes, so the
      // target name is tested while the group still carries its old name.
      EntityGetterUtil.getUserGroup(newName, false);
      PrimitiveAssociationSemantics.set(userGroup, "name", newName, String.class);
    }
    // groupId is read again from the entity so the returned URL names the group after any rename.
    // For example, dev renamed to qa yields the URL for qa, while a skipped rename keeps dev.
    groupId = PrimitiveAssociationSemantics.get(userGroup, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
    return ResponseUtil.updated(RestAdminUrls.getUserGroupUrl(groupId), oldName, newName);
  }

  @DELETE
  @Path("/{group}")
  public Response delete_Group(@PathParam("group") String groupId) {
    RequirePermissionSecurityConstraint.check(jetbrains.charisma.persistence.security.Permission.DELETE_USERGROUP, null);
    Entity group = EntityGetterUtil.getUserGroup(groupId, true);
    // Nothing is removed in this method itself; the resolved group is handed to
    // ResponseUtil.deleted, which builds the response.
    return ResponseUtil.deleted(group);
  }

  @GET
  @Path("/{group}/role")
  public List<UserRole> get_GroupRole(@PathParam("group") String groupId) {
    // Both permissions are required because the reply exposes group data as well as role data.
    RequirePermissionSecurityConstraint.check(jetbrains.charisma.persistence.security.Permission.READ_USERGROUP, null);
    RequirePermissionSecurityConstraint.check(jetbrains.charisma.persistence.security.Permission.READ_ROLE, null);
    Entity userGroup = EntityGetterUtil.getUserGroup(groupId, true);
    // Each assignment linked through groupRoles becomes one UserRole that holds the role's name
    // and a map from project short name to project name.
    return ListSequence.fromListWithValues(new ArrayList<UserRole>(), Sequence.fromIterable(((Iterable<Entity>) AssociationSemantics.getToMany(userGroup, "groupRoles"))).select(new ISelector<Entity, UserRole>() {
      public UserRole select(Entity userRoleEntity) {
        // A fresh map is made for each assignment, so projects from one assignment never appear
        // under another.
        Map<String, String> projectAbbrToName = MapSequence.fromMap(new HashMap<String, String>());
        Iterable<Entity> iterableProjects = AssociationSemantics.getToMany(userRoleEntity, "projects");
        Sequence.fromIterable(iterableProjects).visitAll(new IVisitor<Entity>() {
          public void visit(Entity project) {
            // Keys are project short names, so two projects with the same short name keep only the
            // last one visited. A missing project name falls back to
            // IssueFolderImpl.getNullName().
            MapSequence.fromMap(projectAbbrToName).put(PrimitiveAssociationSemantics.get(project, "shortName", String.class, null), PrimitiveAssociationSemantics.get(project, "name", String.class, IssueFolderImpl.getNullName()));
          }
        });
        Entity role = (Entity) AssociationSemantics.getToOne(userRoleEntity, "role");
        // A role without a name is reported as <no role>.
        return new UserRole(PrimitiveAssociationSemantics.get(role, "name", String.class, "<no role>"), projectAbbrToName);
      }
    }));
  }

  @GET
  @Path("/{group}/role/{role}")
  public UserRole get_GroupRoleRole(@PathParam("group") String groupId, @PathParam("role") String roleName) {
    RequirePermissionSecurityConstraint.check(jetbrains.charisma.persistence.security.Permission.UPDATE_USERGROUP, null);
    Entity userGroup = EntityGetterUtil.getUserGroup(groupId, true);
    // The assignment is found within the group by role name; its project map is then built the
    // same way as in get_GroupRole.
    Entity userRole = EntityGetterUtil.getUserRole(userGroup, roleName, true);
    Map<String, String> projectAbbrToName = MapSequence.fromMap(new HashMap<String, String>());
    Iterable<Entity> iterableProjects = AssociationSemantics.getToMany(userRole, "projects");
    Sequence.fromIterable(iterableProjects).visitAll(new IVisitor<Entity>() {
      public void visit(Entity project) {
        MapSequence.fromMap(projectAbbrToName).put(PrimitiveAssociationSemantics.get(project, "shortName", String.class, null), PrimitiveAssociationSemantics.get(project, "name", String.class, IssueFolderImpl.getNullName()));
      }
    });
    Entity role = (Entity) AssociationSemantics.getToOne(userRole, "role");
    return new UserRole(PrimitiveAssociationSemantics.get(role, "name", String.class, "<no role>"), projectAbbrToName);
  }

  @PUT
  @Path("/{group}/role/{role}")
  public Response put_GroupRoleRole(@PathParam("group") String groupId, @PathParam("role") String roleName, UserRole rr) {
    RequirePermissionSecurityConstraint.check(jetbrains.charisma.persistence.security.Permission.UPDATE_USERGROUP, null);
    Entity userGroup = EntityGetterUtil.getUserGroup(groupId, true);
    // Which role is replaced comes from the request body rr, not from the role path segment;
    // roleName only shapes the returned URL.
    replaceRole(userGroup, rr);
    return ResponseUtil.created(RestAdminUrls.getUserRoleUrl(groupId, roleName));
  }

  @DELETE
  @Path("/{group}/role/{role}")
  public Response delete_GroupRoleRole(@PathParam("group") String groupId, @PathParam("role") String roleName) {
    RequirePermissionSecurityConstraint.check(jetbrains.charisma.persistence.security.Permission.UPDATE_USERGROUP, null);
    Entity userGroup = EntityGetterUtil.getUserGroup(groupId, true);
    Entity userRole = EntityGetterUtil.getUserRole(userGroup, roleName, true);
    // Only the group's assignment entity is removed here; the Role entity it points at is left in
    // place.
    EntityOperations.remove(userRole);
    return Response.ok().build();
  }

  @POST
  @Path("/{group}/icon")
  public Response post_GroupIcon(@PathParam("group") String groupId) {
    RequirePermissionSecurityConstraint.check(jetbrains.charisma.persistence.security.Permission.UPDATE_USERGROUP, null);
    Entity userGroup = EntityGetterUtil.getUserGroup(groupId, true);
    // load image from request body
    ResponseUtil.isRequired("request_body", Sequence.fromIterable(FileUploadRequestProcessor.getFileItems()).count() > 0 ? Boolean.TRUE : null);
    // Only the first uploaded item is used, and any further items are ignored.
    DiskFileItem diskItem = (DiskFileItem) Sequence.fromIterable(FileUploadRequestProcessor.getFileItems()).first();
    // The new file is stored and scaled to 16 by 16 before the old icon is touched.
    Entity persistentFile = PersistentFileImpl.constructor(diskItem);
    ((PersistentFileImpl) DnqUtils.getPersistentClassInstance(persistentFile, "PersistentFile")).resize(16, 16, persistentFile);
    // delete old
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(userGroup, "icon"), null))) {
      // The previous icon entity is removed before the icon link is pointed at the new file.
      EntityOperations.remove((Entity) AssociationSemantics.getToOne(userGroup, "icon"));
    }
    DirectedAssociationSemantics.setToOne(userGroup, "icon", persistentFile);
    return Response.ok().build();
  }

  @DELETE
  @Path("/{group}/icon")
  public Response delete_GroupIcon(@PathParam("group") String groupId) {
    RequirePermissionSecurityConstraint.check(jetbrains.charisma.persistence.security.Permission.UPDATE_USERGROUP, null);
    Entity userGroup = EntityGetterUtil.getUserGroup(groupId, true);
    // The current icon goes to ResponseUtil.deleted and may be null when the group has none; this
    // method does not clear the icon link itself.
    return ResponseUtil.deleted((Entity) AssociationSemantics.getToOne(userGroup, "icon"));
  }

  // Resolves the role named in userRole, works out the target projects, removes any assignment of
  // that role the group already has, and creates a new one through
  // UserRoleImpl.createRoleWithCheck. A null project list means every Project, while a given list
  // is resolved id by id. For example, a body naming role Developer with projects A and B replaces
  // the group's existing Developer assignment with one that covers A and B.
  private void replaceRole(Entity group, UserRole userRole) {
    final Entity role = EntityGetterUtil.getRole(userRole.getName(), true);
    Iterable<Entity> projects = userRole.getProjectRef() == null ? QueryOperations.queryGetAll("Project") : ListSequence.fromList(userRole.getProjectRef()).select(new ISelector<ProjectRef, Entity>() {
      public Entity select(ProjectRef project) {
        return EntityGetterUtil.getProject(project.getId(), true);
      }
    });
    // The group's assignments are filtered to those whose linked Role has the same name, and only
    // the first match is taken.
    Entity resultUserRole = QueryOperations.getFirst(QueryOperations.query(((UserGroupImpl) DnqUtils.getPersistentClassInstance(group, "UserGroup")).getUserRoles(group), "UserRole", new LinksEqualDecorator("role", new PropertyEqual("name", userRole.getName()), "Role")));
    if (!(EntityOperations.equals(resultUserRole, null))) {
      EntityOperations.remove(resultUserRole);
    }
    UserRoleImpl.createRoleWithCheck(role, projects, ((UserGroupImpl) DnqUtils.getPersistentClassInstance(group, "UserGroup")).getUserRoles(group), group, false);
  }

  // Null-safe inequality: with a non-null left it negates equals, otherwise it is true only when
  // right is non-null. For example, (a, a) gives false, (a, null) gives true and (null, null)
  // gives false.
  private static boolean isNotEqual(Object left, Object right) {
    return left != null ? !(left.equals(right)) : left != right;
  }
}
