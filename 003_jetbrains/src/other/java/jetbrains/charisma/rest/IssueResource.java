/*
 * Exposes issue operations over REST under the /issue path: reading an issue, its attachments,
 * comments and links, counting issues that match a search filter, creating issues, uploading
 * attachments, running text commands, setting custom field values and deleting issues. Every
 * endpoint first checks that a user is logged in and then, where it touches a given issue, the
 * matching read, attach, write-field or delete constraint. Work that reads or changes entities
 * runs in a transient store session that the method opens only if none is current, aborting it on
 * failure and committing it at the end; a session that was already open is left to its owner.
 * Several reads can be reached through two paths, an older /verb/{issue} form and a newer
 * /{issue}/noun form, which map entities the same way. Creation, attachment naming and commands
 * are handled by the private helpers createIssue, getUniqueAttachmentIndex and applyCommand at the
 * end of the class.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.database.exceptions.ConstraintsValidationException;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;
import com.sun.jersey.api.NotFoundException;
import com.sun.jersey.api.json.JSONWithPadding;

import java.net.URI;
import java.net.URISyntaxException;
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
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.Response;

import jetbrains.charisma.cache.SizeUtil;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.IssuePriorityImpl;
import jetbrains.charisma.persistent.IssueStateImpl;
import jetbrains.charisma.persistent.IssueTypeImpl;
import jetbrains.charisma.persistent.PermissionImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.persistent.UserGroupImpl;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.charisma.smartui.commands.AddCommentCommandExecutor;
import jetbrains.charisma.smartui.commands.CommandUtil;
import jetbrains.charisma.smartui.commands.CommentCell;
import jetbrains.charisma.smartui.commands.ICommand;
import jetbrains.charisma.smartui.commands.ICommandList;
import jetbrains.charisma.smartui.commands.OneCellCommand;
import jetbrains.charisma.smartui.parser.searchRequest.IssueSearchRequest;
import jetbrains.charisma.smartui.parser.searchRequest.ParseResult;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.watchFolder.WatchRuleImpl;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.runtime.BadRequestException;
import jetbrains.mps.webr.rpc.rest.runtime.ForbiddenException;
import jetbrains.mps.webr.rpc.rest.runtime.RestResource;
import jetbrains.mps.webr.rpc.rest.runtime.Transformer;
import jetbrains.mps.webr.runtime.requestProcessor.FileUploadRequestProcessor;
import jetbrains.teamsys.dnq.runtime.files.PersistentFileImpl;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.joda.time.DateTimeFieldType;

import webr.framework.url.UrlUtil;

/**
 * Responses are written as XML or JSON in UTF-8, chosen by JAX-RS from what the client accepts;
 * /count adds a JavaScript media type for its JSONP answer.
 */
@Path("/issue")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
public class IssueResource implements RestResource {
  // JAX-RS creates the resource through this public no-argument constructor; the class declares no
  // fields, so everything it works on comes from the request and the current session.
  public IssueResource() {
  }

  // Returns the issue wrapped as IssueNew; the login and read checks run before any session is
  // opened, so a refused request never begins one.
  @GET
  @Path("/{issue}")
  public IssueNew get_Issue(@Transformer(value = "issueById") @PathParam("issue") final Entity issue) {
    MustBeLoggedInSecurityConstraint.check();
    CanReadIssueSecurityConstraint.check(issue);
    // wasSessionNull records whether this call owns the session it is about to use; only the owner
    // aborts or commits below, so a call made inside a larger unit of work never ends that work
    // early.
    boolean wasSessionNull = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession s = DnqUtils.beginTransientSession("get_Issue_0");
    try {
      return new IssueNew(issue);
    } catch (Throwable t) {
      if (wasSessionNull) {
        TransientStoreUtil.abort(t, s);
      }
      if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      }
      throw new RuntimeException(t);
    } finally {
      // The owner commits in finally; a call that joined an existing session leaves the commit to
      // the code that opened it.
      if (wasSessionNull) {
        TransientStoreUtil.commit(s);
      }
    }
  }

  // Counts the issues the current user may see that match the search text in filter and returns
  // the number as JSONP, for example wrapped as f(...) for ?callback=f.
  @GET
  @Path("/count")
  @Produces({"application/x-javascript;charset=UTF-8", "application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
  public JSONWithPadding get_Count(@QueryParam("filter") String filter, @QueryParam("callback") String callback) {
    MustBeLoggedInSecurityConstraint.check();
    boolean wasSessionNull = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession s = DnqUtils.beginTransientSession("get_Count_0");
    try {
      // getIssuesCount receives a null project, so the filter is parsed with no project set in the
      // search context.
      final Int count = new Int(getIssuesCount(null, filter));
      // An empty or missing callback falls back to the literal name callback, so the JSONP wrapper
      // always has a function name.
      callback = (StringUtils.isNotEmpty(callback) ? callback : "callback");
      // The Int is wrapped in a GenericEntity carrying its runtime class so the padding wrapper
      // can serialize it, and the callback name becomes the function name in the padded output.
      JSONWithPadding jsonpData = new JSONWithPadding(new GenericEntity(count, count.getClass()), callback);
      return jsonpData;
    } catch (Throwable t) {
      if (wasSessionNull) {
        TransientStoreUtil.abort(t, s);
      }
      if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      }
      throw new RuntimeException(t);
    } finally {
      if (wasSessionNull) {
        TransientStoreUtil.commit(s);
      }
    }
  }

  // Returns the issue in the IssueOld shape that post also returns; unlike get_Issue it begins no
  // session of its own.
  @GET
  @Path("/byid/{issue}")
  public IssueOld get_ByidIssue(@Transformer(value = "issueById") @PathParam("issue") final Entity issue) {
    MustBeLoggedInSecurityConstraint.check();
    CanReadIssueSecurityConstraint.check(issue);
    return new IssueOld(issue);
  }


  // Returns a fixed text once the login check passes; the issue parameter is resolved by the
  // issueById transformer before the body runs and is not otherwise used here.
  @GET
  @Path("/has/{issue}")
  public String get_HasIssue(@Transformer(value = "issueById") @PathParam("issue") final Entity issue) {
    MustBeLoggedInSecurityConstraint.check();
    return "issue exists";
  }

  // Same existence probe as /has/{issue}, but it answers with an empty 200 response instead of a
  // text body.
  @GET
  @Path("/{issue}/exists")
  public Response get_IssueExists(@Transformer(value = "issueById") @PathParam("issue") final Entity issue) {
    MustBeLoggedInSecurityConstraint.check();
    return Response.ok().build();
  }

  // Lists the issue's attachments after IssueAttachmentImpl.applyPermissions has filtered them,
  // each as a FileUrl pairing its download URL with its stored name; /{issue}/attachment below
  // returns the same list.
  @GET
  @Path("/attachments/{issue}")
  public List<FileUrl> get_AttachmentsIssue(@Transformer(value = "issueById") @PathParam("issue") final Entity issue) {
    MustBeLoggedInSecurityConstraint.check();
    CanReadIssueSecurityConstraint.check(issue);
    boolean wasSessionNull = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession s = DnqUtils.beginTransientSession("get_AttachmentsIssue_0");
    try {

      // The mapped sequence is copied into a new ArrayList inside the try, so every attachment is
      // read while the session is still open and the result holds only the two strings per file.
      return ListSequence.fromListWithValues(new ArrayList<FileUrl>(), Sequence.fromIterable(IssueAttachmentImpl.applyPermissions(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getAttachments(issue))).select(new ISelector<Entity, FileUrl>() {
        public FileUrl select(Entity it) {
          // getPersistentFileUrl is called with null, null and false here, whereas
          // post_IssueAttachment passes true when it builds its Location URI.
          return new FileUrl(UrlUtil.getPersistentFileUrl(it, null, null, false), (String) PrimitiveAssociationSemantics.get(it, "name", String.class, null));
        }
      }));
    } catch (Throwable t) {
      if (wasSessionNull) {
        TransientStoreUtil.abort(t, s);
      }
      if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      }
      throw new RuntimeException(t);
    } finally {
      if (wasSessionNull) {
        TransientStoreUtil.commit(s);
      }
    }
  }


  // Newer path form of get_AttachmentsIssue with the identical permission filter and mapping.
  @GET
  @Path("/{issue}/attachment")
  public List<FileUrl> get_IssueAttachment(@Transformer(value = "issueById") @PathParam("issue") final Entity issue) {
    MustBeLoggedInSecurityConstraint.check();
    CanReadIssueSecurityConstraint.check(issue);
    boolean wasSessionNull = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession s = DnqUtils.beginTransientSession("get_IssueAttachment_0");
    try {
      return ListSequence.fromListWithValues(new ArrayList<FileUrl>(), Sequence.fromIterable(IssueAttachmentImpl.applyPermissions(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getAttachments(issue))).select(new ISelector<Entity, FileUrl>() {
        public FileUrl select(Entity it) {
          return new FileUrl(UrlUtil.getPersistentFileUrl(it, null, null, false), (String) PrimitiveAssociationSemantics.get(it, "name", String.class, null));
        }
      }));
    } catch (Throwable t) {
      if (wasSessionNull) {
        TransientStoreUtil.abort(t, s);
      }
      if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      }
      throw new RuntimeException(t);
    } finally {
      if (wasSessionNull) {
        TransientStoreUtil.commit(s);
      }
    }
  }


  // Builds a Comment view for each comment that getAccessibleComments returns for the issue; the
  // list is filled before the owned session is committed, and /{issue}/comment returns the same
  // list.
  @GET
  @Path("/comments/{issue}")
  public List<Comment> get_CommentsIssue(@Transformer(value = "issueById") @PathParam("issue") final Entity issue) {
    MustBeLoggedInSecurityConstraint.check();
    CanReadIssueSecurityConstraint.check(issue);
    boolean wasSessionNull = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession s = DnqUtils.beginTransientSession("get_CommentsIssue_0");
    try {

      return ListSequence.fromListWithValues(new ArrayList<Comment>(), Sequence.fromIterable(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getAccessibleComments(true, issue)).select(new ISelector<Entity, Comment>() {
        public Comment select(Entity it) {
          return new Comment(it);
        }
      }));
    } catch (Throwable t) {
      if (wasSessionNull) {
        TransientStoreUtil.abort(t, s);
      }
      if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      }
      throw new RuntimeException(t);
    } finally {
      if (wasSessionNull) {
        TransientStoreUtil.commit(s);
      }
    }
  }


  // Newer path form of get_CommentsIssue; it passes the same true flag to getAccessibleComments,
  // so both paths return the same comments.
  @GET
  @Path("/{issue}/comment")
  public List<Comment> get_IssueComment(@Transformer(value = "issueById") @PathParam("issue") final Entity issue) {
    MustBeLoggedInSecurityConstraint.check();
    CanReadIssueSecurityConstraint.check(issue);
    boolean wasSessionNull = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession s = DnqUtils.beginTransientSession("get_IssueComment_0");
    try {

      return ListSequence.fromListWithValues(new ArrayList<Comment>(), Sequence.fromIterable(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getAccessibleComments(true, issue)).select(new ISelector<Entity, Comment>() {
        public Comment select(Entity it) {
          return new Comment(it);
        }
      }));
    } catch (Throwable t) {
      if (wasSessionNull) {
        TransientStoreUtil.abort(t, s);
      }
      if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      }
      throw new RuntimeException(t);
    } finally {
      if (wasSessionNull) {
        TransientStoreUtil.commit(s);
      }
    }
  }


  // Returns every entity on the issue's issueLinks2 association as an IssueLink view; the
  // StaticTypedIterableDecorator tags the raw to-many iterable with the IssueLink type before
  // mapping, and no further filtering is applied.
  @GET
  @Path("/links/{issue}")
  public List<IssueLink> get_LinksIssue(@Transformer(value = "issueById") @PathParam("issue") final Entity issue) {
    MustBeLoggedInSecurityConstraint.check();
    CanReadIssueSecurityConstraint.check(issue);
    boolean wasSessionNull = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession s = DnqUtils.beginTransientSession("get_LinksIssue_0");
    try {

      return ListSequence.fromListWithValues(new ArrayList<IssueLink>(), Sequence.fromIterable(new StaticTypedIterableDecorator("IssueLink", AssociationSemantics.getToMany(issue, "issueLinks2"))).select(new ISelector<Entity, IssueLink>() {
        public IssueLink select(Entity it) {
          return new IssueLink(it);
        }
      }));
    } catch (Throwable t) {
      if (wasSessionNull) {
        TransientStoreUtil.abort(t, s);
      }
      if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      }
      throw new RuntimeException(t);
    } finally {
      if (wasSessionNull) {
        TransientStoreUtil.commit(s);
      }
    }
  }


  // Newer path form of get_LinksIssue with the same association and mapping.
  @GET
  @Path("/{issue}/link")
  public List<IssueLink> get_IssueLink(@Transformer(value = "issueById") @PathParam("issue") final Entity issue) {
    MustBeLoggedInSecurityConstraint.check();
    CanReadIssueSecurityConstraint.check(issue);
    boolean wasSessionNull = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession s = DnqUtils.beginTransientSession("get_IssueLink_0");
    try {

      return ListSequence.fromListWithValues(new ArrayList<IssueLink>(), Sequence.fromIterable(new StaticTypedIterableDecorator("IssueLink", AssociationSemantics.getToMany(issue, "issueLinks2"))).select(new ISelector<Entity, IssueLink>() {
        public IssueLink select(Entity it) {
          return new IssueLink(it);
        }
      }));
    } catch (Throwable t) {
      if (wasSessionNull) {
        TransientStoreUtil.abort(t, s);
      }
      if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      }
      throw new RuntimeException(t);
    } finally {
      if (wasSessionNull) {
        TransientStoreUtil.commit(s);
      }
    }
  }


  // Creates an issue from the query parameters plus any files uploaded with the request and
  // returns it in the IssueOld shape. Every lookup and permission check in createIssue throws
  // before its intermediate commit, and the owned session is then aborted.
  @POST
  @Path("")
  public IssueOld post(@QueryParam("project") String project,
                       @QueryParam("assignee") String assignee,
                       @QueryParam("summary") String summary,
                       @QueryParam("description") String description,
                       @QueryParam("priority") String priority,
                       @QueryParam("type") String type,
                       @QueryParam("subsystem") String subsystem,
                       @QueryParam("state") String state,
                       @QueryParam("affectsVersion") String affectsVersion,
                       @QueryParam("fixedVersions") String fixedVersions,
                       @QueryParam("fixedInBuild") String fixedInBuild,
                       @QueryParam("permittedGroup") String permittedGroup) {
    MustBeLoggedInSecurityConstraint.check();
    boolean wasSessionNull = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession s = DnqUtils.beginTransientSession("post_0");
    try {

      // The uploaded files come from FileUploadRequestProcessor for the current request;
      // createIssue also checks that list itself before requiring the attachment permission.
      final Entity issue = createIssue(project, assignee, summary, description, priority, type, subsystem, state, affectsVersion, fixedVersions, FileUploadRequestProcessor.getFileItems(), fixedInBuild, permittedGroup);
      return new IssueOld(issue);
    } catch (Throwable t) {
      if (wasSessionNull) {
        TransientStoreUtil.abort(t, s);
      }
      if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      }
      throw new RuntimeException(t);
    } finally {
      if (wasSessionNull) {
        TransientStoreUtil.commit(s);
      }
    }
  }

  // Same creation as post, but answers 201 Created with a Location URI instead of returning the
  // issue body.
  @PUT
  @Path("")
  public Response put(@QueryParam("project") String project,
                      @QueryParam("assignee") String assignee,
                      @QueryParam("summary") String summary,
                      @QueryParam("description") String description,
                      @QueryParam("priority") String priority,
                      @QueryParam("type") String type,
                      @QueryParam("subsystem") String subsystem,
                      @QueryParam("state") String state,
                      @QueryParam("affectsVersion") String affectsVersion,
                      @QueryParam("fixedVersions") String fixedVersions,
                      @QueryParam("fixedInBuild") String fixedInBuild,
                      @QueryParam("permittedGroup") String permittedGroup) {
    MustBeLoggedInSecurityConstraint.check();
    boolean wasSessionNull = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession s = DnqUtils.beginTransientSession("put_0");
    try {

      final Entity issue = createIssue(project, assignee, summary, description, priority, type, subsystem, state, affectsVersion, fixedVersions, FileUploadRequestProcessor.getFileItems(), fixedInBuild, permittedGroup);
      // The id is read after createIssue's intermediate commit and appended to issue/, so an issue
      // whose id is X is announced at the REST URL for issue/X.
      URI uri = UrlUtil.getRestUri("issue/" + ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue)).toURI();
      return Response.created(uri).build();
    } catch (Throwable t) {
      if (wasSessionNull) {
        TransientStoreUtil.abort(t, s);
      }
      if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      }
      throw new RuntimeException(t);
    } finally {
      if (wasSessionNull) {
        TransientStoreUtil.commit(s);
      }
    }
  }

  // Attaches every file uploaded with the request to the issue and answers with the text files
  // attached, also when no files were uploaded. The attach check receives null for author and
  // creation time, as this path accepts neither.
  @POST
  @Path("/attachment/{issue}")
  public String post_AttachmentIssue(@Transformer(value = "issueById") @PathParam("issue") final Entity issue, @QueryParam("group") String group, @QueryParam("name") String name) {
    MustBeLoggedInSecurityConstraint.check();
    CanAttachSecurityConstraint.check(issue, null, null);
    boolean wasSessionNull = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession s = DnqUtils.beginTransientSession("post_AttachmentIssue_0");
    try {

      // When name is given, files are renamed name<N>.<ext> starting at the first free suffix:
      // with existing log1.txt and log3.txt and name log, uploads a.txt and b.zip become log4.txt
      // and log5.zip. Without name no renaming is done here.
      int attachmentIndex = getUniqueAttachmentIndex(issue, name);
      for (final DiskFileItem item : Sequence.fromIterable(FileUploadRequestProcessor.getFileItems())) {
        Entity issueAttachment = IssueAttachmentImpl.constructor(item, null);
        if (StringUtils.isNotEmpty(name)) {
          ((PersistentFileImpl) DnqUtils.getPersistentClassInstance(issueAttachment, "PersistentFile")).setName(String.format("%s%d.%s", name, attachmentIndex, FilenameUtils.getExtension(item.getName())), issueAttachment);
          attachmentIndex++;
        }
        // The group is resolved for each file: an empty group means the all-users group, and a
        // name matching no group fails the whole request with 400 and aborts an owned session.
        // With no uploaded files the group is never checked.
        Entity userGroup = (StringUtils.isEmpty(group)) ? UserGroupImpl.getAllUsersGroup() : UserGroupImpl.findUserGroup(group);
        if (EntityOperations.equals(userGroup, null)) {
          throw new BadRequestException("No such group: " + group);
        }
        // A group flagged allUsersGroup is stored as a null permittedGroup, so naming the
        // all-users group explicitly and leaving group empty give the same result.
        DirectedAssociationSemantics.setToOne(issueAttachment, "permittedGroup", ((Boolean) PrimitiveAssociationSemantics.get(userGroup, "allUsersGroup", Boolean.class, null)) ? null : userGroup);
        ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).addAttachment(issueAttachment, issue);
      }

    } catch (Throwable t) {
      if (wasSessionNull) {
        TransientStoreUtil.abort(t, s);
      }
      if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      }
      throw new RuntimeException(t);
    } finally {
      if (wasSessionNull) {
        TransientStoreUtil.commit(s);
      }
    }
    return "files attached";
  }

  // Attach endpoint that can also set each file's author and creation time; it answers 201 Created
  // pointing at the last file stored, or 204 No Content when the request carried no files.
  @POST
  @Path("/{issue}/attachment")
  public Response post_IssueAttachment(@Transformer(value = "issueById") @PathParam("issue") final Entity issue, @QueryParam("group") String group, @QueryParam("name") String name, @QueryParam("authorLogin") String authorLogin, @QueryParam("created") Long created) {
    MustBeLoggedInSecurityConstraint.check();
    CanAttachSecurityConstraint.check(issue, authorLogin, created);
    boolean wasSessionNull = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession s = DnqUtils.beginTransientSession("post_IssueAttachment_0");
    // rb is assigned on both branches inside the try, and every failure path throws, so it is
    // always set when the method reaches rb.build().
    Response.ResponseBuilder rb;
    try {

      int attachmentIndex = getUniqueAttachmentIndex(issue, name);


      Entity issueAttachment = null;
      // An unknown or missing authorLogin is not an error here: when findUser yields null, the
      // author link is simply left unset.
      Entity author = UserImpl.findUser(authorLogin);
      for (final DiskFileItem item : Sequence.fromIterable(FileUploadRequestProcessor.getFileItems())) {
        // issueAttachment is reassigned on every pass, so after the loop it refers to the last
        // uploaded file, whose URL becomes the Location.
        issueAttachment = IssueAttachmentImpl.constructor(item, null);
        if (StringUtils.isNotEmpty(name)) {
          ((PersistentFileImpl) DnqUtils.getPersistentClassInstance(issueAttachment, "PersistentFile")).setName(String.format("%s%d.%s", name, attachmentIndex, FilenameUtils.getExtension(item.getName())), issueAttachment);
          attachmentIndex++;

        }
        if (!(EntityOperations.equals(author, null))) {
          DirectedAssociationSemantics.setToOne(issueAttachment, "author", author);
        }
        Entity userGroup = (StringUtils.isEmpty(group)) ? UserGroupImpl.getAllUsersGroup() : UserGroupImpl.findUserGroup(group);
        if (EntityOperations.equals(userGroup, null)) {
          throw new BadRequestException("No such group: " + group);
        }
        DirectedAssociationSemantics.setToOne(issueAttachment, "permittedGroup", ((Boolean) PrimitiveAssociationSemantics.get(userGroup, "allUsersGroup", Boolean.class, null)) ? null : userGroup);
        // created is copied into the attachment only when it was supplied; it is the raw Long from
        // the query string, stored unchanged.
        if (DateTimeOperations.compare(created, CompareType.NE, null, DateTimeFieldType.millisOfSecond())) {
          PrimitiveAssociationSemantics.set(issueAttachment, "created", created);
        }
        ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).addAttachment(issueAttachment, issue);
      }
      // The intermediate commit stores the new attachments before the Location URL is built from
      // issueAttachment below.
      DnqUtils.getCurrentTransientSession().intermediateCommit();

      if (!(EntityOperations.equals(issueAttachment, null))) {
        try {
          // A result that is not a valid URI is wrapped as an unchecked exception, which the outer
          // catch turns into an abort of the owned session.
          URI uri = new URI(UrlUtil.getPersistentFileUrl(issueAttachment, null, null, true));
          rb = Response.created(uri);
        } catch (URISyntaxException e) {
          throw new RuntimeException(e);
        }
      } else {
        rb = Response.noContent();
      }
    } catch (Throwable t) {
      if (wasSessionNull) {
        TransientStoreUtil.abort(t, s);
      }
      if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      }
      throw new RuntimeException(t);
    } finally {
      if (wasSessionNull) {
        TransientStoreUtil.commit(s);
      }
    }

    return rb.build();
  }

  // Runs a text command and an optional comment against this one issue and answers with a fixed
  // text; the endpoint checks read access and applyCommand does the work. disableNotifications is
  // a primitive, so it is false when the query omits it.
  @POST
  @Path("/execute/{issue}")
  public String post_ExecuteIssue(@Transformer(value = "issueById") @PathParam("issue") final Entity issue, @QueryParam("command") String command, @QueryParam("comment") String comment, @QueryParam("group") String group, @QueryParam("disableNotifications") final boolean disableNotifications) {
    MustBeLoggedInSecurityConstraint.check();
    CanReadIssueSecurityConstraint.check(issue);
    boolean wasSessionNull = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession s = DnqUtils.beginTransientSession("post_ExecuteIssue_0");
    try {


      applyCommand(issue, command, comment, group, disableNotifications);

    } catch (Throwable t) {
      if (wasSessionNull) {
        TransientStoreUtil.abort(t, s);
      }
      if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      }
      throw new RuntimeException(t);
    } finally {
      if (wasSessionNull) {
        TransientStoreUtil.commit(s);
      }
    }
    return "1 issue updated";
  }

  // Newer path form of post_ExecuteIssue, answering an empty 200 instead of a text.
  @POST
  @Path("/{issue}/execute")
  public Response post_IssueExecute(@Transformer(value = "issueById") @PathParam("issue") final Entity issue, @QueryParam("command") String command, @QueryParam("comment") String comment, @QueryParam("group") String group, @QueryParam("disableNotifications") final boolean disableNotifications) {
    MustBeLoggedInSecurityConstraint.check();
    CanReadIssueSecurityConstraint.check(issue);
    boolean wasSessionNull = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession s = DnqUtils.beginTransientSession("post_IssueExecute_0");
    try {


      applyCommand(issue, command, comment, group, disableNotifications);

    } catch (Throwable t) {
      if (wasSessionNull) {
        TransientStoreUtil.abort(t, s);
      }
      if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      }
      throw new RuntimeException(t);
    } finally {
      if (wasSessionNull) {
        TransientStoreUtil.commit(s);
      }
    }
    return Response.ok().build();
  }

  // Sets a custom field of the issue to the values given as repeated value parameters, for example
  // ?value=a&value=b, and answers with a confirmation text naming the field.
  @POST
  @Path("/customField/{issue}/{fieldName}")
  public String post_CustomFieldIssueFieldName(@Transformer(value = "issueById") @PathParam("issue") final Entity issue, @PathParam("fieldName") final String fieldName, @QueryParam("value") List<String> value) {
    MustBeLoggedInSecurityConstraint.check();
    CanWriteCustomFieldSecurityConstraint.check(issue, fieldName);
    boolean wasSessionNull = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession s = DnqUtils.beginTransientSession("post_CustomFieldIssueFieldName_0");
    try {

      // Searches the fields of the issue's project for one whose prototype is named fieldName and
      // takes the first; a name no field of this project carries gives 404 with the message
      // wrapped by RestUtil.
      final Entity field = QueryOperations.<Entity>getFirst(new TreeKeepingEntityIterable(new StaticTypedIterableDecorator("ProjectCustomField", (Iterable<Entity>) AssociationSemantics.<Entity>getToMany(AssociationSemantics.getToOne(issue, "project"), "fields")), "ProjectCustomField", new QueryTree.LinksEqualDecorator("prototype", new QueryTree.PropertyEqual("name", fieldName), "CustomFieldPrototype")));

      if (EntityOperations.equals(field, null)) {
        throw new NotFoundException(jetbrains.mps.webr.rpc.rest.runtime.RestUtil.wrapWithError("No such field " + fieldName));
      }

      // Each string is turned into a field value by the project field's createValueFromString; a
      // value it rejects with ConstraintsValidationException becomes a 400 naming both the field
      // and the value.
      Iterable<Object> targetFieldValue = ListSequence.fromList(value).select(new ISelector<String, Object>() {
        public Object select(String it) {
          try {
            return ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).createValueFromString(it, field);
          } catch (ConstraintsValidationException e) {
            throw new BadRequestException("Field " + fieldName + " has no such value " + it);
          }
        }
      });

      ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(field, "prototype"), "CustomFieldPrototype")).setValues(issue, targetFieldValue, AssociationSemantics.<Entity>getToOne(field, "prototype"));

      // Flushes the values that setValues wrote through the field's prototype, so a store failure
      // is raised inside the try and aborts the owned session.
      DnqUtils.getCurrentTransientSession().intermediateCommit();
    } catch (Throwable t) {
      if (wasSessionNull) {
        TransientStoreUtil.abort(t, s);
      }
      if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      }
      throw new RuntimeException(t);
    } finally {
      if (wasSessionNull) {
        TransientStoreUtil.commit(s);
      }
    }
    return "Field " + fieldName + " is set";
  }

  // Removes the issue entity after the delete check; no intermediate commit is made here, so the
  // removal is stored with the session's commit, and the method answers with an empty 200.
  @DELETE
  @Path("/{issue}")
  public Response delete_Issue(@Transformer(value = "issueById") @PathParam("issue") final Entity issue) {
    MustBeLoggedInSecurityConstraint.check();
    CanDeleteIssueSecurityConstraint.check(issue);
    boolean wasSessionNull = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession s = DnqUtils.beginTransientSession("delete_Issue_0");
    try {

      EntityOperations.remove(issue);
    } catch (Throwable t) {
      if (wasSessionNull) {
        TransientStoreUtil.abort(t, s);
      }
      if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      }
      throw new RuntimeException(t);
    } finally {
      if (wasSessionNull) {
        TransientStoreUtil.commit(s);
      }
    }
    return Response.ok().build();

  }

  // Returns the first build among the given project's builds whose name equals buildNumber; builds
  // of other projects are never considered.
  private Entity findProjectBuild(final Entity project, String buildNumber) {
    Entity build = QueryOperations.<Entity>getFirst(new TreeKeepingEntityIterable(new StaticTypedIterableDecorator("ProjectBuild", (Iterable<Entity>) AssociationSemantics.<Entity>getToMany(project, "builds")), "ProjectBuild", new QueryTree.PropertyEqual("name", buildNumber)));
    return build;
  }

  // Creates and fills a new issue in the named project and flushes it. Values are checked in order
  // priority, type, subsystem, state, then versions, attachments, build and group, and the first
  // unknown value throws a 400 before the flush.
  private Entity createIssue(String project, String assignee, final String summary, final String description, String priority, String type, String subsystem, String state, String affectsVersion, String fixedVersions, final Iterable<DiskFileItem> attachments, String fixedInBuild, String permittedGroup) {
    Entity p = ProjectImpl.findProject(project);

    // The create permission is checked against the found project, so a user may be allowed to
    // create issues in one project and refused in another.
    if (!(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_ISSUE, p, CurrentUserResidence.getResident()))) {
      throw new ForbiddenException(RestUtil.createSecurityErrorMessage(PermissionImpl.CREATE_ISSUE));
    }
    // Uploading files with the new issue also needs the attachment permission, checked only when
    // the request actually carries files; this check takes no project argument.
    if (Sequence.fromIterable(FileUploadRequestProcessor.getFileItems()).isNotEmpty() && !(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.UPDATE_ATTACHMENT_ISSUE, CurrentUserResidence.getResident()))) {
      throw new ForbiddenException(RestUtil.createSecurityErrorMessage(PermissionImpl.UPDATE_ATTACHMENT_ISSUE));
    }

    // The current user, the assignee found by login and the project are passed to the constructor;
    // summary and description are set right after.
    final Entity i = IssueImpl.constructor(CurrentUserResidence.getResident(), UserImpl.findUser(assignee), p, null);
    PrimitiveAssociationSemantics.set(i, "summary", summary, String.class);
    // The description is stored through setBlobWithFixedNewlines, unlike summary, which is set as
    // a plain String property.
    PrimitiveAssociationSemantics.setBlobWithFixedNewlines(i, "description", description);
    // Priority is first looked up by name and only read as a number if that fails: a value 7
    // matching no name is parsed and looked up as priority 7, while abc matching no name fails to
    // parse and ends in a 400.
    if (priority != null) {
      DirectedAssociationSemantics.setToOne(i, "priority", IssuePriorityImpl.findPriority(priority));
      if (EntityOperations.equals(AssociationSemantics.<Entity>getToOne(i, "priority"), null)) {
        // fall back to a numeric priority
        Integer pr = null;
        try {
          // A non-numeric value leaves pr null, so the lookup by number is skipped and the null
          // check below raises the 400.
          pr = Integer.valueOf(priority);
        } catch (NumberFormatException e) {
          // do nothing
        }
        if (pr != null) {
          DirectedAssociationSemantics.setToOne(i, "priority", IssuePriorityImpl.findPriority((pr).intValue()));
        }

        if (EntityOperations.equals(AssociationSemantics.<Entity>getToOne(i, "priority"), null)) {
          throw new BadRequestException("No such priority : " + priority);
        }
      }
    }
    // type, subsystem and state are each left untouched when null and rejected with 400 when given
    // but not found; the subsystem is looked up within project p, while type and state lookups
    // take no project.
    if (type != null) {
      Entity it = IssueTypeImpl.findType(type);
      if (EntityOperations.equals(it, null)) {
        throw new BadRequestException("No such type : " + type);
      }
      DirectedAssociationSemantics.setToOne(i, "type", it);
    }
    if (subsystem != null) {
      Entity ps = ((ProjectImpl) DnqUtils.getPersistentClassInstance(p, "Project")).getSubsystem(subsystem, p);
      if (EntityOperations.equals(ps, null)) {
        throw new BadRequestException("No such subsystem : " + subsystem);
      }
      DirectedAssociationSemantics.setToOne(i, "subsystem", ps);
    }
    if (state != null) {
      Entity st = IssueStateImpl.findState(state);
      if (EntityOperations.equals(st, null)) {
        throw new BadRequestException("No such state : " + state);
      }
      DirectedAssociationSemantics.setToOne(i, "state", st);
    }
    // The version text is split into versions by RestUtil.parseVersions, and each is linked in
    // both directions: affectsVersions on the issue, affectsIssues on the version.
    if (affectsVersion != null) {
      Sequence.fromIterable(RestUtil.parseVersions(affectsVersion)).visitAll(new IVisitor<Entity>() {
        public void visit(Entity it) {
          UndirectedAssociationSemantics.createManyToMany(i, "affectsVersions", "affectsIssues", it);
        }
      });
    }
    // Fixed versions are linked the same way, through fixVersions on the issue and fixIssues on
    // the version.
    if (fixedVersions != null) {
      Sequence.fromIterable(RestUtil.parseVersions(fixedVersions)).visitAll(new IVisitor<Entity>() {
        public void visit(Entity it) {
          UndirectedAssociationSemantics.createManyToMany(i, "fixVersions", "fixIssues", it);
        }
      });
    }

    // Every uploaded file becomes a new attachment with the same null second argument the attach
    // endpoints use; no renaming or group is applied here, unlike post_AttachmentIssue.
    Sequence.fromIterable(attachments).visitAll(new IVisitor<DiskFileItem>() {
      public void visit(final DiskFileItem it) {
        ((IssueImpl) DnqUtils.getPersistentClassInstance(i, "Issue")).addAttachment(IssueAttachmentImpl.constructor(it, null), i);
      }
    });
    // Links the issue to the build of project p named fixedInBuild, setting fixedInBuild on the
    // issue and adding it to that build's fixedIssues.
    UndirectedAssociationSemantics.setManyToOne(findProjectBuild(p, fixedInBuild), "fixedIssues", "fixedInBuild", i);
    // An empty permittedGroup leaves the issue's group unset; a name with no matching group is a
    // 400.
    if(StringUtils.isNotEmpty(permittedGroup)) {
      Entity group = UserGroupImpl.findUserGroup(permittedGroup);
      if (EntityOperations.equals(group, null)) {
        throw new BadRequestException("No such permittedGroup: " + permittedGroup);
      }
      DirectedAssociationSemantics.setToOne(i, "permittedGroup", group);
    }
    // Flushes the new issue so put can read its id for the Location URI; every check above has
    // already run by this point.
    DnqUtils.getCurrentTransientSession().intermediateCommit();
    return i;
  }

  // returns the next free numeric suffix for attachments named desiredName<N>
  private int getUniqueAttachmentIndex(Entity issue, String desiredName) {
    // Starts at 1, so a desired name with no matching attachments yields suffix 1, and an empty
    // desiredName returns 1 without reading the attachments.
    int attachmentIndex = 1;
    if (StringUtils.isNotEmpty(desiredName)) {
      Iterable<String> existingFileNames = Sequence.fromIterable(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getAttachments(issue)).select(new ISelector<Entity, String>() {
        public String select(Entity it) {
          return FilenameUtils.getBaseName((String) PrimitiveAssociationSemantics.get(it, "name", String.class, null));
        }
      });
      // For each existing base name that begins with desiredName, the rest is read as a number:
      // empty counts as 0, non-numeric as -1, and the result is the largest found plus one. With
      // desiredName shot and files shot.png, shot2.png and shotX.png the rests give 0, 2 and -1,
      // so 3 is returned.
      for (String existingFileName : existingFileNames) {
        if (existingFileName.startsWith(desiredName)) {
          String fileNameTail = StringUtils.substring(existingFileName, desiredName.length());
          int fileNumericTail = (StringUtils.isEmpty(fileNameTail)) ? 0 : NumberUtils.toInt(fileNameTail, -1);
          if (fileNumericTail >= attachmentIndex) {
            attachmentIndex = fileNumericTail + 1;
          }
        }
      }
    }
    return attachmentIndex;
  }

  // Parses command in a context holding the issue's project and the issue alone as the selection,
  // adds the comment as one more command, rejects the request if any parsed command is in error,
  // and otherwise executes the list and flushes.
  private void applyCommand(final Entity issue, String command, String comment, String groupName, final boolean disableNotifications) {
    final Context context = new Context();
    context.setProject(AssociationSemantics.<Entity>getToOne(issue, "project"));
    Iterable<Entity> selectedIssues = QueryOperations.<Entity>singleton(issue);
    context.setSelectedIssues(selectedIssues);

    // An empty command becomes a single space so the parser still produces a command list to which
    // the comment can be added; a request with only a comment then runs just that comment.
    if (StringUtils.isEmpty(command)) {
      command = " ";
    }
    ICommandList commandList = CommandUtil.parse(command, context);

    if (StringUtils.isNotEmpty(comment)) {
      // An empty group name means the all-users group; otherwise the group found by name is handed
      // to the comment executor.
      Entity userGroup = (StringUtils.isEmpty(groupName)) ? UserGroupImpl.getAllUsersGroup() : UserGroupImpl.findUserGroup(groupName);
      AddCommentCommandExecutor commentExecutor = new AddCommentCommandExecutor(comment, userGroup);
      commandList.addCommand(new OneCellCommand(commandList, new CommentCell(), commentExecutor));
    }

    // Every command flagged as an error adds one Unknown command line; trailing spaces and line
    // breaks are stripped before the text becomes the 400 message, so two bad words give two lines
    // with no final newline.
    StringBuilder errors = new StringBuilder();
    if (commandList.hasErrors()) {
      for (ICommand cmd : Sequence.fromIterable(commandList.getCommands())) {
        if (cmd.isError()) {
          errors.append("Unknown command: " + cmd.getText() + "\n");
        }
      }
      throw new BadRequestException(StringUtils.stripEnd(errors.toString(), " \n\r\t"));
    }
    // wasEnabled starts true and is written back only when this call disabled notifications, so
    // the setting found on entry is restored rather than forced on.
    boolean wasEnabled = true;
    if (disableNotifications) {
      wasEnabled = WatchRuleImpl.isNotificationEnabled();
      WatchRuleImpl.setNotificationEnabled(false);
    }
    // Execution and the intermediate commit both run while notifications are off, and the finally
    // block restores the setting even when a command throws.
    try {
      commandList.execute(null);
      DnqUtils.getCurrentTransientSession().intermediateCommit();
    } finally {
      if (disableNotifications) {
        WatchRuleImpl.setNotificationEnabled(wasEnabled);
      }
    }
  }

  // Parses filter as a search request in a context holding the given project, fetches the matching
  // issues for the current user, narrows them with that user's applyPermissions and counts what
  // remains; a null filter is parsed as empty text.
  private int getIssuesCount(Entity project, String filter) {
    if (filter == null) {
      filter = "";
    }
    Context context = new Context();
    context.setProject(project);
    ParseResult parseResult = IssueSearchRequest.getInstance().parse(filter, context);
    Iterable<Entity> result = IssueSearchRequest.getInstance().getIssues(parseResult, context, CurrentUserResidence.getResident(), false, false);
    result = ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).applyPermissions(result, CurrentUserResidence.getResident());
    return SizeUtil.count(result);
  }

}
