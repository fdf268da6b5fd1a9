/*
 * Serves the /admin/user REST endpoints for listing, reading, creating, updating and deleting
 * users, and for reading and changing their groups and roles. Each handler starts with the
 * logged-in check. All handlers except post then run permission checks before any lookup; post
 * checks its right against the user it has just looked up. Lookups by login or group name go
 * through getUser and getGroup, which pass the existence check to ResponseUtil.assertExist. The
 * list endpoint narrows users through find before sorting and paging, and entities are returned as
 * beans such as UserRef, UserBean, UserGroupRef and UserRole.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.sun.jersey.spi.container.ResourceFilters;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.security.RoleImpl;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.charisma.smartadmin.user2.ReporterFilter;
import jetbrains.charisma.smartadmin.user2.UserHelper;
import jetbrains.charisma.user.PasswordGenerator;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.rpc.rest.runtime.TransactionalResourceFilter;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.exodus.query.SortByLinkProperty;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Responses are produced as XML or JSON in UTF-8, and TransactionalResourceFilter is registered as
 * the filter for every method of this resource.
 */
@Path("/admin/user")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@ResourceFilters({TransactionalResourceFilter.class})
public class AdminUserResource implements Resource {
  public AdminUserResource() {
  }

  // Returns at most ten users that match the optional filters, sorted by login ascending and paged
  // by start. For example, start=20 skips the first twenty matches and returns the 21st to the
  // 30th. A null, zero or negative start returns the first ten, and the list is empty when no more
  // than start users match. An unknown group, role, project or permission name fails inside find,
  // before any paging.
  @GET
  @Path("")
  public List<UserRef> get(@QueryParam(value = "q") String q, @QueryParam(value = "group") String group, @QueryParam(value = "role") String role, @QueryParam(value = "project") String project, @QueryParam(value = "permission") String permission, @QueryParam(value = "onlineOnly") boolean onlineOnly, @QueryParam(value = "reporter") Boolean reporter, @QueryParam(value = "start") Integer start) {
    IsLoggedInSecurityConstraint.check();
    RequirePermissionSecurityConstraint.check(jetbrains.charisma.persistence.security.Permission.READ_USER, null);
    Iterable<Entity> users = find(q, group, role, project, permission, onlineOnly, reporter);
    // Sorting comes before skip and take, so each page is a fixed slice of the login order.
    users = QueryOperations.query(users, "User", new SortByProperty(null, "login", true));
    int limit = 10;
    if (start != null && start > 0) {
      users = QueryOperations.skip(users, start);
    }
    users = QueryOperations.take(users, limit);
    return ListSequence.fromListWithValues(new ArrayList<UserRef>(), Sequence.fromIterable(users).select(new ISelector<Entity, UserRef>() {
      public UserRef select(Entity u) {
        return new UserRef(u);
      }
    }));
  }

  // Returns the full profile of one user whose login must exist. The caller needs READ_USER,
  // READ_NOT_OWN_PROFILE and READ_PROFILE, checked in that order.
  @GET
  @Path("/{login}")
  public UserBean get_Login(@PathParam(value = "login") String login) {
    IsLoggedInSecurityConstraint.check();
    RequirePermissionSecurityConstraint.check(jetbrains.charisma.persistence.security.Permission.READ_USER, null);
    RequirePermissionSecurityConstraint.check(jetbrains.charisma.persistence.security.Permission.READ_NOT_OWN_PROFILE, null);
    RequirePermissionSecurityConstraint.check(jetbrains.charisma.persistence.security.Permission.READ_PROFILE, null);
    return new UserBean(this.getUser(login, true));
  }

  // Creates a user under the given login, and email is required. A null or empty password is
  // replaced by a generated one, and a null or empty full name falls back to the login itself. The
  // response points to the new user's URL.
  @PUT
  @Path("/{login}")
  public Response put_Login(@PathParam(value = "login") String login, @QueryParam(value = "fullName") String fullName, @QueryParam(value = "email") String email, @QueryParam(value = "jabber") String jabber, @QueryParam(value = "password") String password) {
    IsLoggedInSecurityConstraint.check();
    RequirePermissionSecurityConstraint.check(jetbrains.charisma.persistence.security.Permission.CREATE_USER, null);
    // The login is looked up with shouldExist set to false before a new user entity is constructed
    // under that login.
    Entity user = this.getUser(login, false);
    ResponseUtil.isRequired("email", email);
    user = UserImpl.constructor(login);
    // The password is written through setHashed, while every other field here uses a plain set.
    PrimitiveAssociationSemantics.setHashed(user, "password", (password != null && password.length() > 0 ? password : PasswordGenerator.generate()));
    PrimitiveAssociationSemantics.set(user, "fullName", (fullName != null && fullName.length() > 0 ? fullName : login), String.class);
    PrimitiveAssociationSemantics.set(user, "email", email, String.class);
    // jabber is written even when it is null or empty, unlike in post, which skips an empty value.
    PrimitiveAssociationSemantics.set(user, "jabberAccountName", jabber, String.class);
    return ResponseUtil.created(RestAdminUrls.getUserUrl(login));
  }

  // Creates the user when no user has this login, otherwise updates that user in place, and
  // returns the resulting profile. A login is required in both cases. The create-or-update
  // permission check receives the found user, which is null on the create path.
  @POST
  @Path("")
  public UserBean post(@QueryParam(value = "login") String login, @QueryParam(value = "fullName") String fullName, @QueryParam(value = "email") String email, @QueryParam(value = "jabber") String jabber) {
    IsLoggedInSecurityConstraint.check();
    ResponseUtil.isRequired("login", login);
    UserBean u = null;
    Entity user = UserImpl.findUser(login);
    RequirePermissionToCreateUpdateUserProfileSecurityConstraint.check(user);
    if (EntityOperations.equals(user, null)) {
      // Email is required only when creating. On update, an omitted email leaves the stored
      // address untouched.
      ResponseUtil.isRequired("email", email);
      user = UserImpl.constructor(login);
      // A new user always gets a generated password, because this endpoint takes no password
      // parameter.
      PrimitiveAssociationSemantics.setHashed(user, "password", PasswordGenerator.generate());
    }
    // A null or empty full name leaves the stored value unchanged, so a newly created user gets no
    // full name from this call.
    if (fullName != null && fullName.length() > 0) {
      PrimitiveAssociationSemantics.set(user, "fullName", fullName, String.class);
    }
    // Unlike fullName and jabber, an empty email string is still written, so it replaces the
    // stored address.
    if (email != null) {
      PrimitiveAssociationSemantics.set(user, "email", email, String.class);
    }
    if (jabber != null && jabber.length() > 0) {
      PrimitiveAssociationSemantics.set(user, "jabberAccountName", jabber, String.class);
    }
    // Commits the changes made so far in the current session before the bean is built from the
    // user.
    DnqUtils.getCurrentTransientSession().intermediateCommit();
    return new UserBean(user);
  }

  // Removes an existing user. A missing login fails in getUser before ResponseUtil.deleted builds
  // the response.
  @DELETE
  @Path("/{login}")
  public Response delete_Login(@PathParam("login") String login) {
    IsLoggedInSecurityConstraint.check();
    RequirePermissionSecurityConstraint.check(jetbrains.charisma.persistence.security.Permission.DELETE_USER, null);
    Entity user = this.getUser(login, true);
    return ResponseUtil.deleted(user);
  }

  // Lists the user's groups sorted by group name ascending. The caller needs READ_USER and
  // READ_USERGROUP, and the login must exist.
  @GET
  @Path("/{login}/group")
  public List<UserGroupRef> get_LoginGroup(@PathParam(value = "login") String login) {
    IsLoggedInSecurityConstraint.check();
    RequirePermissionSecurityConstraint.check(jetbrains.charisma.persistence.security.Permission.READ_USER, null);
    RequirePermissionSecurityConstraint.check(jetbrains.charisma.persistence.security.Permission.READ_USERGROUP, null);
    final Entity user = this.getUser(login, true);
    return ListSequence.fromListWithValues(new ArrayList<UserGroupRef>(), Sequence.fromIterable(QueryOperations.query(((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getUserGroups(user), "UserGroup", new SortByProperty(null, "name", true))).select(new ISelector<Entity, UserGroupRef>() {
      public UserGroupRef select(Entity it) {
        return new UserGroupRef(it);
      }
    }));
  }

  // Adds the user to the named group, and both the user and the group must exist. The caller needs
  // UPDATE_USER and READ_USERGROUP.
  @POST
  @Path("/{login}/group/{group}")
  public Response post_LoginGroupGroup(@PathParam(value = "login") String login, @PathParam(value = "group") String group) {
    IsLoggedInSecurityConstraint.check();
    RequirePermissionSecurityConstraint.check(jetbrains.charisma.persistence.security.Permission.UPDATE_USER, null);
    RequirePermissionSecurityConstraint.check(jetbrains.charisma.persistence.security.Permission.READ_USERGROUP, null);
    Entity user = this.getUser(login, true);
    Entity ug = this.getGroup(group);
    ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).addGroup(ug, user);
    return Response.ok().build();
  }

  // Removes the user from the named group, using the same permission checks and existence lookups
  // as adding.
  @DELETE
  @Path("/{login}/group/{group}")
  public Response delete_LoginGroupGroup(@PathParam(value = "login") String login, @PathParam(value = "group") String group) {
    IsLoggedInSecurityConstraint.check();
    RequirePermissionSecurityConstraint.check(jetbrains.charisma.persistence.security.Permission.UPDATE_USER, null);
    RequirePermissionSecurityConstraint.check(jetbrains.charisma.persistence.security.Permission.READ_USERGROUP, null);
    Entity user = this.getUser(login, true);
    Entity ug = this.getGroup(group);
    ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).removeGroup(ug, user);
    return Response.ok().build();
  }

  // Lists the user's role assignments sorted ascending by the name of the linked Role. The login
  // is resolved twice: once to get the persistent class instance and once as the argument to
  // getUserRoles.
  @GET
  @Path("/{login}/role")
  public List<UserRole> get_LoginRole(@PathParam(value = "login") String login) {
    IsLoggedInSecurityConstraint.check();
    RequirePermissionSecurityConstraint.check(jetbrains.charisma.persistence.security.Permission.READ_USER, null);
    RequirePermissionSecurityConstraint.check(jetbrains.charisma.persistence.security.Permission.READ_ROLE, null);
    return ListSequence.fromListWithValues(new ArrayList<UserRole>(), Sequence.fromIterable(QueryOperations.query(((UserImpl) DnqUtils.getPersistentClassInstance(getUser(login, true), "User")).getUserRoles(getUser(login, true)), "UserRole", new SortByLinkProperty(null, "Role", "name", "role", true))).select(new ISelector<Entity, UserRole>() {
      public UserRole select(Entity it) {
        return new UserRole(it);
      }
    }));
  }

  // Turns the list filters into entities for UserHelper.getFilteredUsers. A filter given as null
  // or empty is passed on as null. A non-empty name that matches nothing fails through assertExist
  // with shouldExist true. Roles are found by name and permissions by their enum constant name,
  // and a permission is converted with RoleImpl.fromDeprecated before it is passed on.
  private Iterable<Entity> find(String q, String group, String role, String project, String permission, boolean online, Boolean reporter) {
    Entity g = null;
    if (group != null && group.length() > 0) {
      g = UserGroupImpl.findUserGroup(group);
      ResponseUtil.assertExist("Group", g, group, true);
    }
    Entity r = null;
    if (role != null && role.length() > 0) {
      r = QueryOperations.getFirst(QueryOperations.query(null, "Role", new PropertyEqual("name", role)));
      ResponseUtil.assertExist("Role", r, role, true);
    }
    Entity p = null;
    if (project != null && project.length() > 0) {
      p = ProjectImpl.findProject(project);
      ResponseUtil.assertExist("Project", p, project, true);
    }

    Entity perm = null;
    if (permission != null && permission.length() > 0) {
      perm = QueryOperations.getFirst(QueryOperations.query(null, "Permission", new PropertyEqual("__ENUM_CONST_NAME__", permission)));
      ResponseUtil.assertExist("Permission", perm, permission, true);
    }
    // reporter has three states: null keeps ALL, true selects REPORTERS_ONLY and false selects
    // NO_REPORTERS.
    ReporterFilter rf = ReporterFilter.ALL;
    if (reporter != null) {
      rf = (reporter ? ReporterFilter.REPORTERS_ONLY : ReporterFilter.NO_REPORTERS);
    }
    return UserHelper.getFilteredUsers(q, g, r, p, (perm == null ? null : RoleImpl.fromDeprecated(perm)), online, rf);
  }

  // Finds a user by login. shouldExist tells assertExist whether the user is expected to exist.
  private Entity getUser(String login, boolean shouldExist) {
    Entity user = UserImpl.findUser(login);
    ResponseUtil.assertExist("User", user, login, shouldExist);
    return user;
  }

  // Finds a group by name and requires it to exist.
  private Entity getGroup(String name) {
    Entity group = UserGroupImpl.findUserGroup(name);
    ResponseUtil.assertExist("Group", group, name, true);
    return group;
  }
}
