/*
 * Accepts root-only imports of users, project issues, issue links and single attachments. Each
 * endpoint parses every submitted item, merges its ItemReport into one ImportReport and queues
 * only items whose report is empty. Unless test is set, it then hands the queue to ImportUtil. The
 * reply carries the ImportReport with status 400 when that report says it failed and 200
 * otherwise, so a request can fail while its valid items are still imported.
 */
package jetbrains.youtrack.restImport;

import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.sun.jersey.spi.container.ResourceFilters;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import jetbrains.charisma.admin.ImportUtil;
import jetbrains.charisma.admin.IssueLinkStub;
import jetbrains.charisma.admin.IssueStub;
import jetbrains.charisma.admin.UserStub;
import jetbrains.charisma.rest.IsRootSecurityConstraint;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.webr.rpc.rest.runtime.TransactionalResourceFilter;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.rpc.rest.runtime.Transformer;
import jetbrains.mps.webr.runtime.requestProcessor.FileUploadRequestProcessor;

import org.apache.commons.fileupload.disk.DiskFileItem;

@Path("/import")
@Produces({ "application/xml;charset=UTF-8", "application/json;charset=UTF-8" })
@ResourceFilters(TransactionalResourceFilter.class)
public class ImportResource implements Resource {
  public ImportResource() {
  }

  @PUT
  @Path("/users")
  @Consumes("application/xml")
  public Response put_Users(@QueryParam("test") boolean test, List<UserBean> users) {
    IsRootSecurityConstraint.check();
    ImportReport importReport = new ImportReport();
    List<UserStub> userStubs = ListSequence.fromList(new ArrayList<UserStub>());
    // One set is passed to every parse call in this request, so each user is parsed with whatever
    // earlier users left in it.
    Set<String> addedUserLogins = SetSequence.fromSet(new HashSet<String>());
    for (UserBean user : ListSequence.fromList(users)) {
      user.parse(addedUserLogins);
      importReport.add(user.getItemReport());
      // A user whose report has entries is left out of the import but still appears in the
      // response report.
      if (user.getItemReport().isEmpty()) {
        // UserBean itself is the stub handed to ImportUtil.
        ListSequence.fromList(userStubs).addElement(user);
      }
    }
    if (!test) {
      ImportUtil importUtil = new ImportUtil();
      importUtil.importUsers(userStubs);
    }
    // The import above has already run for the valid items; the status only reflects the merged
    // report.
    Response.ResponseBuilder resp = importReport.isFailed() ? Response.status(Response.Status.BAD_REQUEST) : Response.ok();
    return resp.entity(importReport).build();
  }

  @PUT
  @Path("/{project}/issues")
  @Consumes("application/xml")
  public Response put_ProjectIssues(@Transformer("projectById") @PathParam("project") Entity project, @QueryParam("assigneeGroup") String assigneeGroup, @QueryParam("test") boolean test, List<IssueBean> issues) {
    IsRootSecurityConstraint.check();
    ImportReport importReport = new ImportReport();
    // With no target project, only a general error is set, and no issue is parsed or imported.
    if (EntityOperations.equals(project, null)) {
      importReport.setGeneralError("Target project does not exist");
    } else {
      List<IssueStub> issueStubs = ListSequence.fromList(new ArrayList<IssueStub>());
      // Shared across all issues of the request, like the login set in put_Users.
      Set<Long> addedIssueNumbers = SetSequence.fromSet(new HashSet<Long>());
      for (IssueBean issue : ListSequence.fromList(issues)) {
        issue.parse(project, addedIssueNumbers);
        importReport.add(issue.getItemReport());
        if (issue.getItemReport().isEmpty()) {
          // The queued object is the stub that the bean returns after parse, not the bean itself.
          ListSequence.fromList(issueStubs).addElement(issue.getIssueStub());
        }
      }
      if (!test) {
        ImportUtil importUtil = new ImportUtil();
        // The assigneeGroup query parameter is passed through unchanged and is null when the
        // request omits it.
        importUtil.importIssues(project, assigneeGroup, issueStubs);

      }
    }
    Response.ResponseBuilder resp = importReport.isFailed() ? Response.status(Response.Status.BAD_REQUEST) : Response.ok();
    return resp.entity(importReport).build();
  }

  @PUT
  @Path("/links")
  @Consumes("application/xml")
  public Response put_Links(@QueryParam("test") boolean test, LinksList linksList) {
    IsRootSecurityConstraint.check();
    ImportReport importReport = new ImportReport();
    List<IssueLinkStub> issueLinkStubs = ListSequence.fromList(new ArrayList<IssueLinkStub>());
    // Shared by both loops: links in the issueLink format are parsed before those in the older
    // link format, and both see the same set.
    Set<LinkBean> alreadyProcessed = SetSequence.fromSet(new HashSet<LinkBean>());
    for (Link link : ListSequence.fromList(linksList.getIssueLink())) {
      LinkBean linkBean = new LinkBean(link);
      processLinkBean(importReport, linkBean, issueLinkStubs, alreadyProcessed);
    }
    for (LinkOld linkOld : ListSequence.fromList(linksList.getLink())) {
      LinkBean linkBean = new LinkBean(linkOld);
      processLinkBean(importReport, linkBean, issueLinkStubs, alreadyProcessed);
    }
    if (!test) {
      ImportUtil importUtil = new ImportUtil();
      importUtil.importLinks(issueLinkStubs);
    }
    Response.ResponseBuilder resp = importReport.isFailed() ? Response.status(Response.Status.BAD_REQUEST) : Response.ok();
    return resp.entity(importReport).build();
  }

  @POST
  @Path("/{issue}/attachment")
  public Response post_IssueAttachment(@PathParam("issue") String issue, @QueryParam("test") boolean test, @QueryParam("authorLogin") String authorLogin, @QueryParam("group") String group, @QueryParam("created") Long created) {
    IsRootSecurityConstraint.check();
    ImportReport importReport = new ImportReport();
    AttachmentBean attachmentBean = new AttachmentBean();
    // Only the first uploaded file item of the request is used, cast to DiskFileItem.
    attachmentBean.parse(issue, authorLogin, group, created, (DiskFileItem) Sequence.fromIterable(FileUploadRequestProcessor.getFileItems()).first());
    importReport.add(attachmentBean.getItemReport());
    // With a single attachment there is no queue, so the report check is the gate: any reported
    // problem skips the import.
    if (!test && attachmentBean.getItemReport().isEmpty()) {
      ImportUtil importUtil = new ImportUtil();
      importUtil.importAttachment(attachmentBean);
    }
    Response.ResponseBuilder resp = importReport.isFailed() ? Response.status(Response.Status.BAD_REQUEST) : Response.ok();
    return resp.entity(importReport).build();
  }

  // Common step for both link formats: parse against the shared set, merge the report, and queue
  // the bean itself when its report is empty.
  private void processLinkBean(ImportReport importReport, LinkBean linkBean, List<IssueLinkStub> issueLinkStubs, Set<LinkBean> alreadyProcessed) {
    linkBean.parse(alreadyProcessed);
    importReport.add(linkBean.getItemReport());
    if (linkBean.getItemReport().isEmpty()) {
      ListSequence.fromList(issueLinkStubs).addElement(linkBean);
    }
  }
}
