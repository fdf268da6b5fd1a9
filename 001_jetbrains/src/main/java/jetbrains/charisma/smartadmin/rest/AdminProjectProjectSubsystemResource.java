/*
 * Serves REST admin calls that list, read, create, update and delete the subsystems of one
 * project, addressed by the project's short name and the subsystem's name. Each handler checks
 * login first and then a project permission: READ_PROJECT for reads and UPDATE_PROJECT for
 * changes. It then resolves the project and subsystem through the private lookups, which pass
 * presence checks to ResponseUtil.assertExist. Changes go through IssueSubsystemService or through
 * direct property and association writes, and ResponseUtil builds the replies from a URL made by
 * getUrl, all inside TransactionalResourceFilter.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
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
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.charisma.service.IssueSubsystemService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.rpc.rest.runtime.TransactionalResourceFilter;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.url.UrlUtil;

@Path("/admin/project/{project}/subsystem")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@ResourceFilters({TransactionalResourceFilter.class})
public class AdminProjectProjectSubsystemResource implements Resource {
  @GET
  @Path("")
  public List<Subsystem> get(@PathParam("project") final String project) {
    IsLoggedInSecurityConstraint.check();
    RequirePermissionSecurityConstraint.check(jetbrains.charisma.persistence.security.Permission.READ_PROJECT, project);
    final Entity p = getProject(project);
    // Each subsystem entity is wrapped in a Subsystem bean that also receives the project, and the
    // lazy sequence is copied into a new ArrayList so a materialised list is returned.
    return ListSequence.fromListWithValues(new ArrayList<Subsystem>(), Sequence.fromIterable(IssueSubsystemService.getProjectSubsystems(p)).select(new ISelector<Entity, Subsystem>() {
      public Subsystem select(Entity it) {
        return new Subsystem(it, p);
      }
    }));
  }

  @GET
  @Path("/{subsystem}")
  public Subsystem get_Subsystem(@PathParam("project") final String project, @PathParam("subsystem") final String subsystem) {
    IsLoggedInSecurityConstraint.check();
    RequirePermissionSecurityConstraint.check(jetbrains.charisma.persistence.security.Permission.READ_PROJECT, project);
    final Entity p = getProject(project);
    return new Subsystem(getSubsystem(p, subsystem, true), p);
  }

  @PUT
  @Path("/{subsystem}")
  public Response put_Subsystem(@PathParam("project") final String project, @PathParam("subsystem") final String subsystem, @QueryParam("isDefault") boolean isDefault, @QueryParam("defaultAssignee") String defaultAssignee) {
    IsLoggedInSecurityConstraint.check();
    RequirePermissionSecurityConstraint.check(jetbrains.charisma.persistence.security.Permission.UPDATE_PROJECT, project);
    final Entity p = getProject(project);
    // This lookup passes shouldExist false and runs only for its assertExist check of the name
    // before creation; the entity it returns is ignored.
    getSubsystem(p, subsystem, false);
    // A null or empty defaultAssignee reaches createSubsystem as a null user, while a non-empty
    // login must name an existing user.
    IssueSubsystemService.createSubsystem(p, subsystem, getUser(defaultAssignee), isDefault);
    return ResponseUtil.created(getUrl(project, subsystem));
  }

  @POST
  @Path("/{subsystem}")
  public Response post_Subsystem(@PathParam("project") final String project, @PathParam("subsystem") final String subsystem, @QueryParam("newName") String newName, @QueryParam("isDefault") boolean isDefault, @QueryParam("defaultAssignee") String defaultAssignee) {
    IsLoggedInSecurityConstraint.check();
    RequirePermissionSecurityConstraint.check(jetbrains.charisma.persistence.security.Permission.UPDATE_PROJECT, project);
    final Entity p = getProject(project);
    final Entity s = getSubsystem(p, subsystem, true);

    // The steps run in order: default flag, then assignee, then rename, so the reply URL read at
    // the end carries any new name. A false isDefault, which is also the value when the parameter
    // is absent, leaves the current default as it is.
    if (isDefault) {
      IssueSubsystemService.setDefaultSubsystem(p, s);
    }

    // The owner is written only on OwnedField entities; an empty defaultAssignee passes the null
    // test, getUser returns null for it, and the owner is set to null.
    if (defaultAssignee != null && DnqUtils._instanceOf(s, "OwnedField")) {
      DirectedAssociationSemantics.setToOne(DnqUtils.cast(s, "OwnedField"), "owner", getUser(defaultAssignee));
    }
    final String oldName = PrimitiveAssociationSemantics.get(s, "name", String.class, null);
    // A rename needs a non-empty newName that differs from the stored name, and the new name is
    // first checked against the project's subsystems with shouldExist false.
    if (newName != null && newName.length() > 0 && isNotEqual(newName, oldName)) {
      getSubsystem(p, newName, false);
      PrimitiveAssociationSemantics.set(s, "name", newName, String.class);
    }
    return ResponseUtil.updated(getUrl(project, PrimitiveAssociationSemantics.get(s, "name", String.class, null)), oldName, newName);
  }

  @DELETE
  @Path("/{subsystem}")
  public Response delete_Subsystem(@PathParam("project") final String project, @PathParam("subsystem") String subsystem) {
    IsLoggedInSecurityConstraint.check();
    RequirePermissionSecurityConstraint.check(jetbrains.charisma.persistence.security.Permission.UPDATE_PROJECT, project);
    final Entity p = getProject(project);
    final Entity s = getSubsystem(p, subsystem, true);
    // The project's default subsystem is refused with NOT_ACCEPTABLE, the message set as the
    // entity tag; any other subsystem goes to ResponseUtil.deleted.
    if (EntityOperations.equals(s, IssueSubsystemService.getDefaultSubsystem(p))) {
      return Response.status(Response.Status.NOT_ACCEPTABLE).tag("Can't delete - the subsystem is default subsystem of project").build();
    }
    return ResponseUtil.deleted(s);
  }

  private Entity getProject(String shortName) {
    Entity project = ProjectImpl.findProject(shortName);
    ResponseUtil.assertExist("Project", project, shortName, true);
    return project;
  }

  // Takes the first of the project's subsystems whose name property equals name, then has
  // assertExist check it against shouldExist: true for read, update and delete targets, false for
  // names about to be created.
  private Entity getSubsystem(Entity project, String name, boolean shouldExist) {
    Entity subsystem = QueryOperations.getFirst(QueryOperations.query(IssueSubsystemService.getProjectSubsystems(project), "Field", new PropertyEqual("name", name)));
    ResponseUtil.assertExist("Subsystem", subsystem, name, shouldExist);
    return subsystem;
  }

  // Null and empty logins skip the lookup and yield null; any other login must resolve to a user.
  private Entity getUser(String login) {
    Entity user = null;
    if (login != null && login.length() > 0) {
      user = UserImpl.findUser(login);
      ResponseUtil.assertExist("User", user, login, true);
    }
    return user;
  }

  // Builds the REST path admin/project/{project}/subsystem/{subsystem} with no query parameters.
  private UrlUtil.Url getUrl(String projectShortName, String subsystem) {
    return UrlUtil.getRestPathUri(new String[]{"admin", "project", projectShortName, "subsystem"}).addPathElements(subsystem).addQueryParameters();
  }

  // Null-safe inequality: ("a", null) gives true, (null, "a") gives true through the reference
  // check, and (null, null) gives false.
  private static boolean isNotEqual(Object first, Object second) {
    return (first != null ? !first.equals(second) : first != second);
  }
}
