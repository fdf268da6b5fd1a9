/*
 * Serves the REST endpoints that list, read, update, create and delete the time-tracking work
 * items of one issue. The issue and work item are resolved from path ids by the named
 * transformers. Each handler first requires time tracking to be enabled for the issue's project,
 * then runs a permission check specific to the operation. Creation flushes the session itself and
 * builds its Location URI through RestIssueWorkItemService. The private getType helper resolves a
 * requested worktype by id or name and requires that it is attached to the project.
 */
package jetbrains.youtrack.timetracking.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.sun.jersey.spi.container.ResourceFilters;

import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.rest.HasPermissionSecurityConstraint;
import jetbrains.charisma.smartadmin.rest.ResponseUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.runtime.TransactionalResourceFilter;
import jetbrains.mps.webr.rpc.rest.runtime.BadRequestException;
import jetbrains.mps.webr.rpc.rest.runtime.ForbiddenException;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.rpc.rest.runtime.Transformer;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.persistence.IssueWorkItemImpl;
import jetbrains.youtrack.timetracking.persistence.WorkItemTypeImpl;
import jetbrains.youtrack.timetracking.plugin.TimeTrackingProjectService;

import org.joda.time.DateTimeFieldType;

@Path("/issue/{issue}/timetracking/workitem")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@ResourceFilters(TransactionalResourceFilter.class)
public class IssueIssueTimetrackingWorkitemResource implements Resource {
  public IssueIssueTimetrackingWorkitemResource() {
  }

  // Returns the issue's work items that the project service reports as accessible, each wrapped in
  // a WorkItem bean and kept in the order that service yields them; an issue with none gives an
  // empty list.
  @GET
  public List<WorkItem> get(@Transformer("issueById")
  @PathParam("issue")
  Entity issue) {
    // Both checks test the issue's project, and the time-tracking check runs first, so a project
    // with time tracking disabled is rejected before any permission is looked at.
    TimeTrackingEnabledSecurityConstraint.check(AssociationSemantics.getToOne(issue, "project"));
    HasPermissionSecurityConstraint.check(Permission.READ_WORK_ITEM, AssociationSemantics.getToOne(issue, "project"));
    return Sequence.fromIterable(TimeTrackingProjectService.getAccessibleIssueWorkItemsReverced(issue)).select(new ISelector<Entity, WorkItem>() {
      public WorkItem select(Entity it) {
        return new WorkItem(it);
      }
    }).toListSequence();
  }

  @GET
  @Path("/{workItem}")
  public WorkItem get_WorkItem(@Transformer("issueById")
      @PathParam("issue")
      Entity issue, @Transformer("workItemById")
      @PathParam("workItem")
      Entity workItem) {
    TimeTrackingEnabledSecurityConstraint.check(AssociationSemantics.getToOne(issue, "project"));
    HasPermissionSecurityConstraint.check(Permission.READ_WORK_ITEM, AssociationSemantics.getToOne(issue, "project"));
    // READ_WORK_ITEM alone is not enough: the item must also be among this issue's accessible work
    // items, so an id belonging to another issue is refused too.
    if (!(QueryOperations.contains(TimeTrackingProjectService.getAccessibleIssueWorkItemsReverced(issue), workItem))) {
      throw new ForbiddenException("You have no access to this work item.");
    }
    return new WorkItem(workItem);
  }

  // Partial update: a body field is written only when it is present, so absent fields keep their
  // stored values. Editing rights are checked on the work item itself rather than through a
  // project permission.
  @PUT
  @Path("/{workItem}")
  public Response put_WorkItem(@Transformer("issueById")
      @PathParam("issue")
      final Entity issue, @Transformer("workItemById")
      @PathParam("workItem")
      final Entity workItem, WorkItem newWorkItem) {
    TimeTrackingEnabledSecurityConstraint.check(AssociationSemantics.getToOne(issue, "project"));
    CanEditWorkItemSecurityConstraint.check(workItem);
    if (DateTimeOperations.compare(newWorkItem.getDate(), CompareType.NE, null, DateTimeFieldType.millisOfSecond())) {
      PrimitiveAssociationSemantics.set(workItem, "date", newWorkItem.getDate());
    }
    if (newWorkItem.getDuration() != null) {
      PrimitiveAssociationSemantics.set(workItem, "duration", newWorkItem.getDuration(), Integer.class);
    }
    if (newWorkItem.getDescription() != null) {
      PrimitiveAssociationSemantics.setBlob(workItem, "description", newWorkItem.getDescription());
    }
    if (newWorkItem.getWorktype() != null) {
      // getType resolves the worktype and validates it; an unknown id or name, or a type not
      // attached to the project, ends the request with BadRequestException.
      DirectedAssociationSemantics.setToOne(workItem, "type", getType(newWorkItem, AssociationSemantics.getToOne(issue, "project")));
    }
    return Response.ok().build();
  }

  // Answers 201 Created with the new item's URI. The author defaults to the current user; naming
  // another author by login requires UPDATE_PROJECT on the project, and an unknown login gives
  // BadRequestException.
  @POST
  public Response post(@Transformer("issueById")
  @PathParam("issue")
  final Entity issue, WorkItem workItem) {
    TimeTrackingEnabledSecurityConstraint.check(AssociationSemantics.getToOne(issue, "project"));
    HasPermissionSecurityConstraint.check(Permission.UPDATE_WORK_ITEM, AssociationSemantics.getToOne(issue, "project"));
    Entity author = CurrentUserResidence.getResident();
    if (workItem.getAuthor() != null) {
      if (!((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.UPDATE_PROJECT, AssociationSemantics.getToOne(issue, "project"), CurrentUserResidence.getResident())) {
        throw new ForbiddenException("You can't set work item author as you are not project admin.");
      }
      String authorLogin = workItem.getAuthor().getLogin();
      author = UserImpl.findUser(authorLogin);
      if (EntityOperations.equals(author, null)) {
        throw new BadRequestException("There is no user with login " + authorLogin);
      }
    }
    Entity createdWorkItem;
    // The chosen author is installed as a temporary server principal while the item is built and
    // flushed; the finally block removes it even when construction or getType throws.
    try {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(author);
      createdWorkItem = IssueWorkItemImpl.constructor(issue, author);
      if (DateTimeOperations.compare(workItem.getDate(), CompareType.NE, null, DateTimeFieldType.millisOfSecond())) {
        PrimitiveAssociationSemantics.set(createdWorkItem, "date", workItem.getDate());
      }
      // Unlike the update path, duration, description and type are set unconditionally; a body
      // without a worktype gets a null type, because getType returns null for it.
      PrimitiveAssociationSemantics.set(createdWorkItem, "duration", workItem.getDuration(), Integer.class);
      PrimitiveAssociationSemantics.setBlob(createdWorkItem, "description", workItem.getDescription());
      DirectedAssociationSemantics.setToOne(createdWorkItem, "type", getType(workItem, AssociationSemantics.getToOne(issue, "project")));
      // Flushing inside the try writes the item while the temporary principal is still set, and
      // before getUri reads its id.
      DnqUtils.getCurrentTransientSession().flush();
    } finally {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
    }
    return Response.created(RestIssueWorkItemService.getUri(createdWorkItem)).build();
  }

  // Deletion uses the same editing-rights check as update, and ResponseUtil.deleted builds the
  // response.
  @DELETE
  @Path("/{workItem}")
  public Response delete_WorkItem(@Transformer("issueById")
      @PathParam("issue")
      Entity issue, @Transformer("workItemById")
      @PathParam("workItem")
      Entity workItem) {
    TimeTrackingEnabledSecurityConstraint.check(AssociationSemantics.getToOne(issue, "project"));
    CanEditWorkItemSecurityConstraint.check(workItem);
    return ResponseUtil.deleted(workItem);
  }

  // Returns null when no worktype was sent. An id takes precedence, and the name is then ignored;
  // with only a name, the first WorkItemType whose name equals it is used; a worktype with neither
  // gives null without error. A found type must be listed in the project's timeTrackingSettings
  // workItemTypes, so {name: "Testing"} naming a type the project lacks fails with "Worktype
  // [Testing] is not attached to project."
  private Entity getType(WorkItem newWorkItem, Entity project) throws BadRequestException {
    Entity type = null;
    WorkItemType worktype = newWorkItem.getWorktype();
    if (worktype == null) {
      return null;
    }
    if (worktype.getId() != null) {
      type = RestUtil.getWorkItemType(worktype.getId());
      if (EntityOperations.equals(type, null)) {
        throw new BadRequestException("Unknown worktype id");
      }
    } else if (worktype.getName() != null) {
      type = QueryOperations.getFirst(QueryOperations.query(null, "WorkItemType", new PropertyEqual("name", worktype.getName())));
      if (EntityOperations.equals(type, null)) {
        throw new BadRequestException("Unknown worktype name");
      }
    }
    if (!EntityOperations.equals(type, null)) {
      if (!(QueryOperations.contains(AssociationSemantics.getToMany(AssociationSemantics.getToOne(project, "timeTrackingSettings"), "workItemTypes"), type))) {
        throw new BadRequestException("Worktype [" + (String) PrimitiveAssociationSemantics.get(type, "name", String.class, WorkItemTypeImpl.getEmptyValue()) + "] is not attached to project.");
      }
    }
    return type;
  }
}
