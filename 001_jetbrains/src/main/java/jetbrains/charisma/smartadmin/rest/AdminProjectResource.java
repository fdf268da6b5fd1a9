/*
 * Handles REST admin calls on projects themselves: listing the projects the current user may read,
 * reading one, creating one from query parameters or from a ProjectBean body, and deleting one.
 * Each handler checks login and then a permission: READ_PROJECT, CREATE_PROJECT or DELETE_PROJECT.
 * Where no single project is targeted, it passes null as the project. The two creation routes
 * validate their inputs in their own ways and then share createProject, which checks that the id
 * is free, resolves the lead and builds the project. Calls run under TransactionalResourceFilter.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.sun.jersey.spi.container.ResourceFilters;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.rpc.rest.runtime.TransactionalResourceFilter;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@Path("/admin/project")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@ResourceFilters({TransactionalResourceFilter.class})
public class AdminProjectResource implements Resource {

  @GET
  @Path("")
  public List<ProjectRef> get() {
    IsLoggedInSecurityConstraint.check();
    RequirePermissionSecurityConstraint.check(jetbrains.charisma.persistence.security.Permission.READ_PROJECT, null);
    // The list comes from the current user's projects filtered by READ_PROJECT rather than from
    // all projects, and each entity is wrapped in a ProjectRef.
    return ListSequence.fromListWithValues(new ArrayList<ProjectRef>(), ListSequence.fromList(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getProjects(jetbrains.charisma.persistence.security.Permission.READ_PROJECT, CurrentUserResidence.getResident())).select(new ISelector<Entity, ProjectRef>() {
      public ProjectRef select(Entity it) {
        return new ProjectRef(it);
      }
    }));
  }

  @GET
  @Path("/{project}")
  public ProjectBean get_Project(@PathParam("project") final String project) {
    IsLoggedInSecurityConstraint.check();
    RequirePermissionSecurityConstraint.check(jetbrains.charisma.persistence.security.Permission.READ_PROJECT, project);
    return new ProjectBean(getProject(project, true));
  }

  @PUT
  @Path("/{projectId}")
  public Response put_ProjectId(@PathParam("projectId") String projectId, @QueryParam("projectName") String projectName, @QueryParam("startingNumber") Integer startingNumber, @QueryParam("projectLeadLogin") String projectLeadLogin, @QueryParam("description") String description) {
    IsLoggedInSecurityConstraint.check();
    RequirePermissionSecurityConstraint.check(jetbrains.charisma.persistence.security.Permission.CREATE_PROJECT, null);

    // projectId is a path segment and so non-null here, and it may not contain a dash. An absent
    // startingNumber stays null, so createProject skips setting the next issue number.
    ResponseUtil.ensure("projectId", projectId.indexOf("-") < 0, "Dash is not allowed in [projectId].");
    ResponseUtil.isRequired("projectName", projectName);
    ResponseUtil.isRequired("projectLeadLogin", projectLeadLogin);
    ResponseUtil.ensure("startingNumber", ((startingNumber == null) || (startingNumber > 0)), "Next issue number should be a positive integer.");

    return createProject(projectId, projectName, projectLeadLogin, description, startingNumber);
  }

  @PUT
  @Path("")
  public Response put(ProjectBean project) {
    IsLoggedInSecurityConstraint.check();
    RequirePermissionSecurityConstraint.check(jetbrains.charisma.persistence.security.Permission.CREATE_PROJECT, null);

    String projectName = project.getName();
    ResponseUtil.isRequired("name", projectName);

    String projectId = project.getId();
    // The required check on id runs before the dash check that calls indexOf on it.
    ResponseUtil.isRequired("id", projectId);
    ResponseUtil.ensure("id", projectId.indexOf("-") < 0, "Dash is not allowed in [id].");

    String leadLogin = project.getLead();
    ResponseUtil.isRequired("lead", leadLogin);

    // startingNumber arrives as text. When absent it defaults to 1; otherwise Integer.parseInt
    // must read it, throwing NumberFormatException on text like "abc", and the parsed value must
    // be positive.
    String startingNumber = project.getStartingNumber();
    int parsedNumber = 1;
    if (startingNumber != null) {
      parsedNumber = Integer.parseInt(startingNumber);
      ResponseUtil.ensure("startingNumber", parsedNumber > 0, "Next issue number should be a positive integer.");
    }
    return createProject(projectId, projectName, leadLogin, project.getDescription(), parsedNumber);
  }

  @DELETE
  @Path("/{project}")
  public Response delete_Project(@PathParam("project") String project) {
    IsLoggedInSecurityConstraint.check();
    RequirePermissionSecurityConstraint.check(jetbrains.charisma.persistence.security.Permission.DELETE_PROJECT, project);
    Entity p = getProject(project, true);
    // Removal is handed to ProjectImpl.deleteProject, and a bare 200 OK is returned.
    ProjectImpl.deleteProject(p);
    return Response.ok().build();

  }

  private Entity getProject(String shortName, boolean shouldExist) {
    Entity project = ProjectImpl.findProject(shortName);
    ResponseUtil.assertExist("Project", project, shortName, shouldExist);
    return project;
  }

  private Response createProject(String projectId, String projectName, String projectLeadLogin, String description, Integer startingNumber) {
    // This lookup passes shouldExist false, so the project id is checked against existing projects
    // before anything is created.
    getProject(projectId, false);

    Entity projectLead = UserImpl.findUser(projectLeadLogin);
    ResponseUtil.assertExist("User", projectLead, projectLeadLogin, true);

    // The project is built with the current user, then given its lead and its description, which
    // may be null.
    final Entity createdProject = ProjectImpl.constructor(projectName, projectId, CurrentUserResidence.getResident());
    DirectedAssociationSemantics.setToOne(createdProject, "leader", projectLead);
    PrimitiveAssociationSemantics.set(createdProject, "description", description, String.class);

    // setNextIssueNumber receives startingNumber minus one: a starting number of 100 stores 99,
    // and the bean route's default of 1 stores 0.
    if (startingNumber != null) {
      ((ProjectImpl) DnqUtils.getPersistentClassInstance(createdProject, "Project")).setNextIssueNumber(startingNumber.longValue() - 1L, createdProject);
    }
    // The created reply points to RestAdminUrls.getProjectUrl for the new project id.
    return ResponseUtil.created(RestAdminUrls.getProjectUrl(projectId));
  }

}
