/*
 * Imports a list of work items into one issue and answers with an ImportReport. The caller needs
 * UPDATE_PROJECT on the issue's project. When that project has no time-tracking settings, or they
 * are disabled, nothing is imported and a general error is set. Otherwise processItem validates
 * and creates each item inside ImportUtil.doImport and returns one ItemReport per item.
 */
package jetbrains.youtrack.timetracking.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.sun.jersey.spi.container.ResourceFilters;

import java.util.List;

import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import jetbrains.charisma.admin.ImportUtil;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.rest.HasPermissionSecurityConstraint;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.rpc.rest.runtime.TransactionalResourceFilter;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.rpc.rest.runtime.Transformer;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.restImport.ImportReport;
import jetbrains.youtrack.restImport.ItemReport;
import jetbrains.youtrack.timetracking.persistence.IssueWorkItemImpl;
import jetbrains.youtrack.timetracking.persistence.WorkItemTypeImpl;

import org.joda.time.DateTimeFieldType;

@Path("/import/issue/{issue}/workitems")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@ResourceFilters(value = {TransactionalResourceFilter.class})
public class ImportIssueIssueWorkitemsResource implements Resource {
  public ImportIssueIssueWorkitemsResource() {
  }

  @PUT
  public Response put(@Transformer(value = "issueById") @PathParam(value = "issue") final Entity issue, final List<WorkItem> items) {
    HasPermissionSecurityConstraint.check(Permission.UPDATE_PROJECT, AssociationSemantics.getToOne(issue, "project"));
    final ImportReport report = new ImportReport();
    // The null check comes first, so enabled is read only when a settings entity exists.
    if (EntityOperations.equals(AssociationSemantics.getToOne(AssociationSemantics.getToOne(issue, "project"), "timeTrackingSettings"), null) || !((Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(AssociationSemantics.getToOne(issue, "project"), "timeTrackingSettings"), "enabled", Boolean.class, null))) {
      report.setGeneralError("Time tracking is disabled for this project.");
    } else {
      // Items are handled in list order. Validation problems come back as reports rather than
      // exceptions, so one bad item does not stop the later ones.
      ImportUtil.doImport(new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          for (WorkItem item : ListSequence.<WorkItem>fromList(items)) {
            report.add(processItem(issue, item));
          }
        }
      });
    }
    // The report is the response body in both cases; only the status, 400 or 200, depends on
    // whether it is marked failed.
    Response.ResponseBuilder builder = report.isFailed() ? Response.status(Response.Status.BAD_REQUEST) : Response.ok();
    return builder.entity(report).build();
  }

  // Checks run in a fixed order and return at the first problem, so a report names one problem and
  // nothing is created. For example, an item missing both author and date reports only "author".
  private ItemReport processItem(Entity issue, WorkItem item) {
    ItemReport itemReport = new ItemReport();
    if (item.getAuthor() == null) {
      itemReport.requireField("author");
      return itemReport;
    }
    if (item.getAuthor().getLogin() == null) {
      itemReport.requireField("author.login");
      return itemReport;
    }
    // The author is resolved by login, and an unknown login is reported as an unknown value.
    Entity author = UserImpl.findUser(item.getAuthor().getLogin());
    if (EntityOperations.equals(author, null)) {
      itemReport.unknownValue("author.login", item.getAuthor().getLogin());
      return itemReport;
    }
    if (DateTimeOperations.compare(item.getDate(), CompareType.EQ, null, DateTimeFieldType.millisOfSecond())) {
      itemReport.requireField("date");
      return itemReport;
    }
    if (item.getDuration() == null) {
      itemReport.requireField("duration");
      return itemReport;
    }
    // A work type is optional; when none is given, type stays null and the new item's type link is
    // set to null.
    Entity type = null;
    if (item.getWorktype() != null) {
      // An id takes precedence over a name, so when both are given the name is ignored. If neither
      // is given, type stays null and the item is created without a type.
      if (item.getWorktype().getId() != null) {
        type = RestUtil.getWorkItemType(item.getWorktype().getId());
        if (EntityOperations.equals(type, null)) {
          itemReport.unknownValue("worktype.id", item.getWorktype().getId());
          return itemReport;
        }
      } else if (item.getWorktype().getName() != null) {
        // Takes the first WorkItemType whose name is equal to the given one.
        type = QueryOperations.<Entity>getFirst(QueryOperations.<Entity>query(null, "WorkItemType", new PropertyEqual("name", item.getWorktype().getName())));
        if (EntityOperations.equals(type, null)) {
          itemReport.unknownValue("worktype.name", item.getWorktype().getName());
          return itemReport;
        }
      }
      if (!(EntityOperations.equals(type, null))) {
        // The type must be one of those linked to this project's settings; otherwise it is
        // reported under "worktype" with its stored name.
        if (!(QueryOperations.contains(AssociationSemantics.<Entity>getToMany(AssociationSemantics.getToOne(AssociationSemantics.getToOne(issue, "project"), "timeTrackingSettings"), "workItemTypes"), type))) {
          itemReport.unknownValue("worktype", ((String) PrimitiveAssociationSemantics.get(type, "name", String.class, WorkItemTypeImpl.getEmptyValue())));
          return itemReport;
        }
      }
    }
    Entity workItem = IssueWorkItemImpl.constructor(issue, author);
    PrimitiveAssociationSemantics.set(workItem, "date", item.getDate());
    PrimitiveAssociationSemantics.set(workItem, "duration", item.getDuration(), Integer.class);
    // The description is stored as a blob property, unlike the other fields.
    PrimitiveAssociationSemantics.setBlob(workItem, "description", item.getDescription());
    DirectedAssociationSemantics.setToOne(workItem, "type", type);
    // Flushing after each item writes every created work item before the next item is processed.
    DnqUtils.getCurrentTransientSession().flush();
    return itemReport;
  }
}
