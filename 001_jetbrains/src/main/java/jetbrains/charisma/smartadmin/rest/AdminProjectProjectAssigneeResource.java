/*
 * Serves read-only assignee lists for one project under /admin/project/{project}/assignee: the
 * combined assignee list, the assignee groups, and the individual assignees. Each handler requires
 * a logged-in user, READ_PROJECT for that project id, and READ_USER or READ_USERGROUP checked with
 * null. It then resolves the project and delegates to AssigneeList or IssueAssigneeService,
 * wrapping each entity as a UserRef or UserGroupRef.
 */
package jetbrains.charisma.smartadmin.rest;

import com.sun.jersey.spi.container.ResourceFilters;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.charisma.service.IssueAssigneeService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.runtime.TransactionalResourceFilter;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;

@Path("/admin/project/{project}/assignee")
@Produces({MediaType.APPLICATION_XML + ";" + "charset=UTF-8", MediaType.APPLICATION_JSON + ";" + "charset=UTF-8"})
@ResourceFilters({TransactionalResourceFilter.class})
public class AdminProjectProjectAssigneeResource implements Resource {
  public AdminProjectProjectAssigneeResource() {
  }

  @GET
  public AssigneeList get(@PathParam("project") String projectId) {
    IsLoggedInSecurityConstraint.check();
    // READ_PROJECT is checked against the path's project id, while READ_USER is checked with null
    // in place of a project id.
    RequirePermissionSecurityConstraint.check(jetbrains.charisma.persistence.security.Permission.READ_PROJECT, projectId);
    RequirePermissionSecurityConstraint.check(jetbrains.charisma.persistence.security.Permission.READ_USER, null);
    // The project is resolved only after all three checks, and the whole entity is handed to
    // AssigneeList to build the reply.
    final Entity project = EntityGetterUtil.getProject(projectId, true);
    return new AssigneeList(project);
  }

  @GET
  @Path("/group")
  public List<UserGroupRef> get_Group(@PathParam("project") String projectId) {
    IsLoggedInSecurityConstraint.check();
    RequirePermissionSecurityConstraint.check(jetbrains.charisma.persistence.security.Permission.READ_PROJECT, projectId);
    RequirePermissionSecurityConstraint.check(jetbrains.charisma.persistence.security.Permission.READ_USERGROUP, null);
    final Entity project = EntityGetterUtil.getProject(projectId, true);
    // Groups come from IssueAssigneeService in the order it returns them, and each is wrapped in a
    // UserGroupRef within a new list.
    Iterable<Entity> assigneeGroups = IssueAssigneeService.getAssigneeGroups(project);
    return ListSequence.fromListWithValues(new ArrayList<UserGroupRef>(), Sequence.fromIterable(assigneeGroups).select(new ISelector<Entity, UserGroupRef>() {
      public UserGroupRef select(Entity it) {
        return new UserGroupRef(it);
      }
    }));
  }

  @GET
  @Path("/individual")
  public List<UserRef> get_Individual(@PathParam("project") String projectId) {
    IsLoggedInSecurityConstraint.check();
    RequirePermissionSecurityConstraint.check(jetbrains.charisma.persistence.security.Permission.READ_PROJECT, projectId);
    RequirePermissionSecurityConstraint.check(jetbrains.charisma.persistence.security.Permission.READ_USER, null);
    final Entity project = EntityGetterUtil.getProject(projectId, true);
    // Individual assignees come from IssueAssigneeService in the order it returns them, and each
    // is wrapped in a UserRef.
    Iterable<Entity> individualAssignees = IssueAssigneeService.getIndividualAssignees(project);
    return ListSequence.fromListWithValues(new ArrayList<UserRef>(), Sequence.fromIterable(individualAssignees).select(new ISelector<Entity, UserRef>() {
      public UserRef select(Entity it) {
        return new UserRef(it);
      }
    }));
  }
}
