/*
 * Exposes the REST import endpoints for users, the issues of a project, issue links and single
 * attachments, and each endpoint requires root. Every method validates each incoming bean into an
 * ItemReport and adds it to one ImportReport. Unless the test flag is set, it then passes only the
 * problem-free items to ImportUtil. The work runs in a transient store session, which the method
 * begins and finishes only when no session was already open. The report is the response body, with
 * status 400 if it failed and 200 otherwise.
 */
package jetbrains.youtrack.restImport;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.Response.Status;

import jetbrains.charisma.admin.ImportUtil;
import jetbrains.charisma.admin.IssueLinkStub;
import jetbrains.charisma.admin.IssueStub;
import jetbrains.charisma.admin.UserStub;
import jetbrains.charisma.rest.MustBeRootSecurityConstraint;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.webr.rpc.rest.runtime.RestResource;
import jetbrains.mps.webr.rpc.rest.runtime.Transformer;
import jetbrains.mps.webr.runtime.requestProcessor.FileUploadRequestProcessor;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.fileupload.disk.DiskFileItem;

@Path("/import")
@Produces({MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8"})
public class ImportResource implements RestResource {
  public ImportResource() {
  }

  @PUT
  @Path("/users")
  @Consumes(MediaType.APPLICATION_XML)
  public Response put_Users(@QueryParam("test") boolean test, List<UserBean> users) {
    // The root check runs before any session is opened or any input is read.
    MustBeRootSecurityConstraint.check();
    ImportReport importReport = new ImportReport();
    List<UserStub> userStubs = ListSequence.fromList(new ArrayList<UserStub>());
    // This is captured before beginTransientSession and decides whether this method aborts and
    // commits, which leaves an enclosing session to its owner.
    boolean newSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("put_Users_0");
    try {
      // One set is shared across the loop and passed to each parse, so each user can be checked
      // against the logins seen earlier in the same request.
      Set<String> addedUserLogins = SetSequence.fromSet(new HashSet<String>());
      for (UserBean user : ListSequence.fromList(users)) {
        user.parse(addedUserLogins);
        importReport.add(user.getItemReport());
        // Items with problems are left out, but the rest are still imported, so a 400 response
        // does not mean nothing was written. For example, with three users of which one has a
        // problem, two are imported and the report is failed.
        if (user.getItemReport().isEmpty()) {
          ListSequence.fromList(userStubs).addElement(user);
        }
      }
      // With test set, validation and the report still happen, but ImportUtil is not called.
      if (!(test)) {
        ImportUtil importUtil = new ImportUtil();
        importUtil.importUsers(userStubs);
      }
    } catch (Throwable e) {
      // Only a session begun here is aborted. The exception is then rethrown: unchecked ones as
      // they are, checked ones wrapped in RuntimeException.
      if (newSession) {
        TransientStoreUtil.abort(e, session);
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      }
      throw new RuntimeException(e);
    } finally {
      // The finally block also runs after the catch, so commit is reached on both paths whenever
      // this method began the session.
      if (newSession) {
        TransientStoreUtil.commit(session);
      }
    }
    // For example, an empty users list yields no items, an unfailed report and status 200.
    ResponseBuilder response = (importReport.isFailed() ? Response.status(Status.BAD_REQUEST) : Response.ok());
    return response.entity(importReport).build();
  }

  @PUT
  @Path("/{project}/issues")
  @Consumes(MediaType.APPLICATION_XML)
  public Response put_ProjectIssues(@Transformer("projectById") @PathParam("project") Entity project, @QueryParam("assigneeGroup") String assigneeGroup, @QueryParam("test") boolean test, List<IssueBean> issues) {
    MustBeRootSecurityConstraint.check();
    ImportReport importReport = new ImportReport();
    List<IssueStub> issueStubs = ListSequence.fromList(new ArrayList<IssueStub>());
    boolean newSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("put_ProjectIssues_0");
    try {
      // Issue numbers seen so far in this request are collected here and passed to each parse
      // against the same project.
      Set<Long> addedIssueNumbers = SetSequence.fromSet(new HashSet<Long>());
      for (IssueBean issue : ListSequence.fromList(issues)) {
        issue.parse(project, addedIssueNumbers);
        importReport.add(issue.getItemReport());
        if (issue.getItemReport().isEmpty()) {
          // The stub handed to ImportUtil comes from getIssueStub, not from the bean itself as
          // with users and links.
          ListSequence.fromList(issueStubs).addElement(issue.getIssueStub());
        }
      }
      if (!(test)) {
        ImportUtil importUtil = new ImportUtil();
        importUtil.importIssues(project, assigneeGroup, issueStubs);
      }
    } catch (Throwable e) {
      if (newSession) {
        TransientStoreUtil.abort(e, session);
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      }
      throw new RuntimeException(e);
    } finally {
      if (newSession) {
        TransientStoreUtil.commit(session);
      }
    }
    ResponseBuilder response = (importReport.isFailed() ? Response.status(Status.BAD_REQUEST) : Response.ok());
    return response.entity(importReport).build();
  }

  @PUT
  @Path("/links")
  @Consumes(MediaType.APPLICATION_XML)
  public Response put_Links(@QueryParam("test") boolean test, List<LinkBean> links) {
    MustBeRootSecurityConstraint.check();
    ImportReport importReport = new ImportReport();
    List<IssueLinkStub> issueLinkStubs = ListSequence.fromList(new ArrayList<IssueLinkStub>());
    boolean newSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("put_Links_0");
    try {
      // Links are parsed without shared state, so no check across items happens at this level.
      for (LinkBean link : ListSequence.fromList(links)) {
        link.parse();
        importReport.add(link.getItemReport());
        if (link.getItemReport().isEmpty()) {
          ListSequence.fromList(issueLinkStubs).addElement(link);
        }
      }
      if (!(test)) {
        ImportUtil importUtil = new ImportUtil();
        importUtil.importLinks(issueLinkStubs);
      }
    } catch (Throwable e) {
      if (newSession) {
        TransientStoreUtil.abort(e, session);
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      }
      throw new RuntimeException(e);
    } finally {
      if (newSession) {
        TransientStoreUtil.commit(session);
      }
    }
    ResponseBuilder response = (importReport.isFailed() ? Response.status(Status.BAD_REQUEST) : Response.ok());
    return response.entity(importReport).build();
  }

  @POST
  @Path("/{issue}/attachment")
  public Response post_IssueAttachment(@PathParam("issue") String issue, @QueryParam("test") boolean test, @QueryParam("authorLogin") String authorLogin, @QueryParam("group") String group, @QueryParam("created") Long created) {
    MustBeRootSecurityConstraint.check();
    ImportReport importReport = new ImportReport();
    boolean newSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("post_IssueAttachment_0");
    try {
      AttachmentBean attachmentBean = new AttachmentBean();
      // Only the first uploaded file item of the request is used, cast to DiskFileItem; any
      // further parts are ignored.
      attachmentBean.parse(issue, authorLogin, group, created, (DiskFileItem) Sequence.fromIterable(FileUploadRequestProcessor.getFileItems()).first());
      importReport.add(attachmentBean.getItemReport());
      // Because there is just one item, the test flag and the item's problems are checked together
      // before importing.
      if (!(test) && attachmentBean.getItemReport().isEmpty()) {
        ImportUtil importUtil = new ImportUtil();
        importUtil.importAttachment(attachmentBean);
      }
    } catch (Throwable e) {
      if (newSession) {
        TransientStoreUtil.abort(e, session);
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      }
      throw new RuntimeException(e);
    } finally {
      if (newSession) {
        TransientStoreUtil.commit(session);
      }
    }
    ResponseBuilder response = (importReport.isFailed() ? Response.status(Status.BAD_REQUEST) : Response.ok());
    return response.entity(importReport).build();
  }
}
