/*
 * Exposes issue operations as JAX-RS endpoints under /issue: reading issues, descriptions,
 * comments, links, tags, watchers, history and attachments, counting and searching by query text,
 * creating and editing issues, attaching files, setting custom fields and running commands. Each
 * handler first calls IsLoggedInSecurityConstraint.check() and then a narrower check on the issue,
 * comment or attachment before touching data; path ids arrive as entities through named
 * @Transformer converters. Query work goes through RestUtil, and response objects are built from
 * entities, often with a field filter made by getShouldInclude from the "with" parameter. Writing
 * handlers flush the current transient session before answering, and run-as or author overrides
 * set a temporary server principal that is unset in a finally block.
 */
package jetbrains.charisma.rest;

import com.fasterxml.jackson.databind.util.JSONPObject;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.sun.jersey.spi.container.ResourceFilters;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ws.rs.Consumes;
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

import jetbrains.charisma.event.EventMethods;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.DraftUtil;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartadmin.rest.ResponseUtil;
import jetbrains.charisma.smartui.commands.CommandUtil;
import jetbrains.charisma.smartui.commands.ICell;
import jetbrains.charisma.smartui.commands.ICommandList;
import jetbrains.charisma.smartui.commands.RecentCommandsCache;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.issueCommon.IssueHierarchyNode;
import jetbrains.charisma.smartui.parser.search.Parser;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.persistent.RecentQueryCache;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.charisma.smartui.watchFolder.IssueWatchers;
import jetbrains.charisma.wiki.CharismaWikiProcessor;
import jetbrains.charisma.wiki.CharismaWikiProcessorMarkup;
import jetbrains.charisma.wiki.CharismaWikiProcessorRemoveMarkup;
import jetbrains.charisma.wiki.tagCreators.AttrManufactures;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinksEqualDecorator;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.parser.runtime.base.StyleRange;
import jetbrains.mps.parser.runtime.base.SuggestItem;
import jetbrains.mps.webr.rpc.rest.runtime.TransactionalResourceFilter;
import jetbrains.mps.webr.rpc.rest.runtime.BadRequestException;
import jetbrains.mps.webr.rpc.rest.runtime.ForbiddenException;
import jetbrains.mps.webr.rpc.rest.runtime.RESTNotFoundException;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.rpc.rest.runtime.Transformer;
import jetbrains.mps.webr.runtime.requestProcessor.FileUploadRequestProcessor;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.files.PersistentFileImpl;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeUtil;
import jetbrains.youtrack.links.persistent.LinkImpl;

import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.math.NumberUtils;

import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;
import org.apache.commons.lang.StringUtils;

@Path("/issue")
@Produces({MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8"})
@ResourceFilters({TransactionalResourceFilter.class})
public class IssueResource implements Resource {

  // Returns one issue as an Issue DTO; wikifyDescription and useGlobalLinks control how the
  // description is rendered, and "with" limits which fields are included.
  @GET
  @Path("/{issue}")
  public Issue get_Issue(@Transformer("issueById") @PathParam("issue") final Entity issue, @QueryParam("wikifyDescription") boolean wikifyDescription, @QueryParam("useGlobalLinks") boolean useGlobalLinks, @QueryParam("with") final Set<String> with) {
    IsLoggedInSecurityConstraint.check();
    // READ access on the issue is required, in addition to being logged in, before any issue data
    // is read.
    IsIssueAccessibleSecurityConstraint.check(issue, Operation.READ);
    return new Issue(issue, wikifyDescription, useGlobalLinks, getShouldInclude(with));
  }

  // Returns the raw description text, or with wikifyDescription set, the description rendered
  // through the wiki processor as markup text.
  @GET
  @Path("/{issue}/description")
  public String get_IssueDescription(@Transformer("issueById") @PathParam("issue") final Entity issue, @QueryParam("wikifyDescription") boolean wikifyDescription, @QueryParam("useGlobalLinks") final boolean useGlobalLinks) {
    IsLoggedInSecurityConstraint.check();
    IsIssueAccessibleSecurityConstraint.check(issue, Operation.READ);
    if (wikifyDescription) {
      // ContentBuilder collects whatever the callback appends into one string, so indent, rendered
      // markup and trailing newline end up in the returned value in that order.
      return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          // The processor is bound to this issue for resolving issue links, told to emit no
          // JavaScript, to expand exceptions, to honour useGlobalLinks and to filter attributes
          // for this issue; processSafe then writes the result into the builder.
          builderContext.append(((CharismaWikiProcessorMarkup) CharismaWikiProcessor.getInstance().createProcessor(PrimitiveAssociationSemantics.getBlobAsString(issue, "description"))).
            setIssueLinkissue(issue).
            setCharismaWikiProcessor_noJS(true).
            setIssueLinkuseGlobalLinks(useGlobalLinks).
            setCharismaWikiProcessor_exceptionsExpanded(true).
            setCharismaWikiProcessor_attrFilter(AttrManufactures.forIssue(issue)).
            processSafe(builderContext)

          );
          builderContext.appendNewLine();
        }
      }, false);
    } else {
      // Without wikify the stored blob is returned unchanged.
      return PrimitiveAssociationSemantics.getBlobAsString(issue, "description");
    }
  }

  // JSONP variant of the count endpoint, selected when the client asks for
  // application/x-javascript; the count is wrapped in a call to the given callback.
  @GET
  @Path("/count")
  @Produces({"application/x-javascript;charset=UTF-8"})
  public JSONPObject get_Count(@QueryParam("filter") String filter, @QueryParam("callback") String callback, @QueryParam("rough") Boolean rough, @QueryParam("sync") Boolean sync) {
    IsLoggedInSecurityConstraint.check();
    // A null project means the filter is counted across all projects; rough and sync are handed
    // through to RestUtil unchanged.
    Int count = new Int(RestUtil.getFilteredCount(null, filter, rough, sync));
    // only a plain JavaScript function name is echoed back as the padding
    return new JSONPObject(callback != null && callback.matches("[A-Za-z_$][\\w$.]*") ?
      callback : "callback", count);
  }

  // Same count as get_Count, returned as an Int for XML or JSON clients without padding.
  @GET
  @Path("/count")
  @Produces({MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8"})
  public Int get_Count_1(@QueryParam("filter") String filter, @QueryParam("rough") Boolean rough, @QueryParam("sync") Boolean sync) {
    IsLoggedInSecurityConstraint.check();
    return new Int(RestUtil.getFilteredCount(null, filter, rough, sync));
  }

  // Counts several queries in one request; the response list has one count per query, in the order
  // the queries were sent.
  @POST
  @Path("/counts")
  public CountResponse post_Counts(@QueryParam("rough") Boolean rough, @QueryParam("sync") Boolean sync, final CountRequest countRequest) {
    IsLoggedInSecurityConstraint.check();
    // The list is pre-sized to the number of queries, so for the queries ["#Open", "#Fixed"] it
    // ends with exactly two entries, the first for "#Open".
    List<Integer> counts = ListSequence.fromList(new ArrayList<Integer>(ListSequence.fromList(countRequest.getQuery()).count()));
    for (final String query : ListSequence.fromList(countRequest.getQuery())) {
      ListSequence.fromList(counts).addElement(RestUtil.getFilteredCount(null, query, rough, sync));
    }
    return new CountResponse(counts);
  }

  // Older response format: returns the issue as IssueOld rather than Issue.
  @GET
  @Path("/byid/{issue}")
  public IssueOld get_ByidIssue(@Transformer("issueById") @PathParam("issue") Entity issue) {
    IsLoggedInSecurityConstraint.check();
    IsIssueAccessibleSecurityConstraint.check(issue, Operation.READ);
    return new IssueOld(issue);
  }

  // Lists issues of one project that match the filter, paged with after and max and optionally
  // limited to those updated after the given time.
  @GET
  @Path("/byproject/{project}")
  public List<Issue> get_ByprojectProject(@Transformer("projectByIdForIssues") @PathParam("project") final Entity project, @QueryParam("filter") String filter, @QueryParam("after") Integer after, @QueryParam("max") Integer max, @QueryParam("updatedAfter") Long updatedAfter, @QueryParam("with") final Set<String> with, @QueryParam("wikifyDescription") final boolean wikifyDescription) {
    IsLoggedInSecurityConstraint.check();
    // Only the login check is made here; which issues the caller may see is left to
    // RestUtil.getFilteredIssues.
    Iterable<Entity> result = RestUtil.getFilteredIssues(project, filter, after, max, updatedAfter);
    // Each issue is converted eagerly into a new ArrayList, and global links are never used for
    // this listing.
    return ListSequence.fromListWithValues(new ArrayList<Issue>(), Sequence.fromIterable(result).select(new ISelector<Entity, Issue>() {
      public Issue select(Entity it) {
        return new Issue(it, wikifyDescription, false, getShouldInclude(with));
      }
    }));
  }

  // Searches all projects with one filter and returns the whole IssueList without field filtering,
  // since null is passed for "with".
  @GET
  @Path("/search")
  public IssueList get_Search(@QueryParam("filter") String filter, @QueryParam("after") Integer after, @QueryParam("max") Integer max, @QueryParam("updatedAfter") Long updatedAfter) {
    IsLoggedInSecurityConstraint.check();
    return getIssuesForSearch(filter, after, max, updatedAfter, null);
  }

  // Main search endpoint; the response entity type depends on the parameters: a hierarchy tree, a
  // single IssueList, or one SearchResult per filter.
  @GET
  public Response get(@QueryParam("filter") List<String> filter, @QueryParam("after") final Integer after, @QueryParam("max") final Integer max, @QueryParam("updatedAfter") final Long updatedAfter, @QueryParam("with") final Set<String> with, @QueryParam("hierarchy") Boolean hierarchy) {
    IsLoggedInSecurityConstraint.check();
    // An absent hierarchy parameter is treated as false so the unboxing in the next test cannot
    // fail.
    hierarchy = (hierarchy == null ? false : hierarchy);
    if (hierarchy) {
      // Hierarchy mode uses only the first filter; any further filter values are ignored.
      Iterable<Entity> filteredIssues = RestUtil.getFilteredIssues(null, ListSequence.fromList(filter).first(), after, max, updatedAfter);
      // The tree is built by IssueHierarchyNode from the matched issues, with FilterData carrying
      // the same filter text and the current user.
      final HierarchyNode result = new HierarchyNode(IssueHierarchyNode.buildHierarchy(filteredIssues, new FilterData(null, ListSequence.fromList(filter).first(), CurrentUserResidence.getResident(), 0)), false, false, getShouldInclude(with));
      return Response.ok().entity(result).build();
    } else if (ListSequence.fromList(filter).count() <= 1) {
      // With zero or one filter the result is the same as the /search endpoint, but here the
      // "with" set narrows the fields.
      final IssueList result = getIssuesForSearch(ListSequence.fromList(filter).first(), after, max, updatedAfter, with);
      return Response.ok().entity(result).build();
    } else {
      // With several filters, each filter is run separately with the same after, max and
      // updatedAfter values, so filters ["a", "b"] and max 10 give two results of up to 10 issues
      // each.
      final SearchResultList result = new SearchResultList(ListSequence.fromList(filter).select(new ISelector<String, SearchResult>() {
        public SearchResult select(String it) {
          return new SearchResult(it, RestUtil.getFilteredIssues(null, it, after, max, updatedAfter), getShouldInclude(with));
        }
      }));
      return Response.ok().entity(result).build();
    }
  }

  // Returns completion suggestions, recent queries and syntax highlighting ranges for a search
  // query typed in the given project context.
  @GET
  @Path("/intellisense")
  public IntelliSense get_Intellisense(@QueryParam("project") String project, @QueryParam("filter") String filter, @QueryParam("caret") Integer caret, @QueryParam("optionsLimit") Integer optionsLimit) {
    IsLoggedInSecurityConstraint.check();
    // The project parameter is looked up as an issue folder by id and passed to the parser as a
    // one-element scope.
    Entity folder = IssueFolderImpl.findById(project);
    Context context = new Context();
    // A missing filter is treated as an empty query, so the caret default below is 0.
    if (filter == null) {
      filter = "";
    }
    // By default the caret sits after the last character; for filter "state: " it becomes 7.
    if (caret == null) {
      caret = filter.length();
    }
    // Missing, zero or negative limits fall back to 15 suggestions.
    if (optionsLimit == null || optionsLimit < 1) {
      optionsLimit = 15;
    }
    Iterable<SuggestItem> items = ((Parser) ServiceLocator.getBean("parser")).suggest(QueryOperations.singleton(folder), filter, context, caret, optionsLimit);
    // Recent suggestions come from the current user's saved search request and are matched against
    // the same filter text and caret.
    Iterable<SuggestItem> recentSuggestions = RecentQueryCache.getSuggests(SearchRequestImpl.getSearchRequest(CurrentUserResidence.getResident()), filter, caret);
    // Style ranges are computed by the same parser bean over the same scope and context as the
    // suggestions, so positions refer to the same filter string.
    Iterable<StyleRange> ranges = ((Parser) ServiceLocator.getBean("parser")).getStyleRanges(QueryOperations.singleton(folder), filter, context);
    return new IntelliSense(items, recentSuggestions, ranges);
  }

  // Returns a fixed text once the login check passes; resolving the path id is left to the
  // "issueById" transformer.
  @GET
  @Path("/has/{issue}")
  public String get_HasIssue(@Transformer("issueById") @PathParam("issue") Entity issue) {
    IsLoggedInSecurityConstraint.check();
    return "issue exists";
  }

  // Returns an empty 200 response once the login check passes; as above, the id is resolved by the
  // transformer before this runs.
  @GET
  @Path("/{issue}/exists")
  public Response get_IssueExists(@Transformer("issueById") @PathParam("issue") Entity issue) {
    IsLoggedInSecurityConstraint.check();
    return Response.ok().build();
  }

  // Older attachment listing: returns the file URLs that RestUtil derives for the issue's
  // attachments.
  @GET
  @Path("/attachments/{issue}")
  public List<FileUrl> get_AttachmentsIssue(@Transformer("issueById") @PathParam("issue") Entity issue) {
    IsLoggedInSecurityConstraint.check();
    IsIssueAccessibleSecurityConstraint.check(issue, Operation.READ);
    return RestUtil.getAttachmentFiles(issue);
  }

  // Lists the issue's attachments as IssueAttachments after passing them through
  // IssueAttachmentImpl.applyPermissions.
  @GET
  @Path("/{issue}/attachment")
  public IssueAttachments get_IssueAttachment(@Transformer("issueById") @PathParam("issue") Entity issue) {
    IsLoggedInSecurityConstraint.check();
    IsIssueAccessibleSecurityConstraint.check(issue, Operation.READ);
    return new IssueAttachments(IssueAttachmentImpl.applyPermissions(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getAttachments(issue)));
  }

  // Returns one attachment after checking READ on the issue and separately READ on that attachment
  // for that issue.
  @GET
  @Path("/{issue}/attachment/{attachment}")
  public IssueAttachment get_IssueAttachmentAttachment(@Transformer("issueById") @PathParam("issue") Entity issue, @Transformer("attachmentById") @PathParam("attachment") Entity attachment) {
    IsLoggedInSecurityConstraint.check();
    IsIssueAccessibleSecurityConstraint.check(issue, Operation.READ);
    IsAttachmentAccessibleSecurityConstraint.check(issue, attachment, Operation.READ);
    return new IssueAttachment(attachment);
  }

  // Older comment listing; comments are never wikified and never use global links here.
  @GET
  @Path("/comments/{issue}")
  public List<Comment> get_CommentsIssue(@Transformer("issueById") @PathParam("issue") final Entity issue) {
    IsLoggedInSecurityConstraint.check();
    IsIssueAccessibleSecurityConstraint.check(issue, Operation.READ);
    // Only comments returned by getAccessibleComments are converted, in the order that method
    // yields them.
    return ListSequence.fromListWithValues(new ArrayList<Comment>(), Sequence.fromIterable(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getAccessibleComments(true, issue)).select(new ISelector<Entity, Comment>() {
      public Comment select(Entity it) {
        return new Comment(it, false, false);
      }
    }));
  }

  // Lists accessible comments, letting the caller choose wiki rendering and global links for each
  // comment's text.
  @GET
  @Path("/{issue}/comment")
  public List<Comment> get_IssueComment(@Transformer("issueById") @PathParam("issue") final Entity issue, @QueryParam("wikifyDescription") final boolean wikifyDescription, @QueryParam("useGlobalLinks") final boolean useGlobalLinks) {
    IsLoggedInSecurityConstraint.check();
    IsIssueAccessibleSecurityConstraint.check(issue, Operation.READ);
    return ListSequence.fromListWithValues(new ArrayList<Comment>(), Sequence.fromIterable(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getAccessibleComments(true, issue)).select(new ISelector<Entity, Comment>() {
      public Comment select(Entity it) {
        return new Comment(it, wikifyDescription, useGlobalLinks);
      }
    }));
  }

  // Older path for the issue's links; returns the same data as get_IssueLink.
  @GET
  @Path("/links/{issue}")
  public List<IssueLink> get_LinksIssue(@Transformer("issueById") @PathParam("issue") Entity issue) {
    IsLoggedInSecurityConstraint.check();
    IsIssueAccessibleSecurityConstraint.check(issue, Operation.READ);
    // Only accessible links that are not drafts are returned, each wrapped as an IssueLink.
    return ListSequence.fromListWithValues(new ArrayList<IssueLink>(), Sequence.fromIterable(IssueLinkPrototypeUtil.getAccessibleNonDraftLinks(issue)).select(new ISelector<LinkImpl, IssueLink>() {
      public IssueLink select(LinkImpl it) {
        return new IssueLink(it);
      }
    }));
  }

  // Lists accessible, non-draft links of the issue, like get_LinksIssue.
  @GET
  @Path("/{issue}/link")
  public List<IssueLink> get_IssueLink(@Transformer("issueById") @PathParam("issue") Entity issue) {
    IsLoggedInSecurityConstraint.check();
    IsIssueAccessibleSecurityConstraint.check(issue, Operation.READ);
    return ListSequence.fromListWithValues(new ArrayList<IssueLink>(), Sequence.fromIterable(IssueLinkPrototypeUtil.getAccessibleNonDraftLinks(issue)).select(new ISelector<LinkImpl, IssueLink>() {
      public IssueLink select(LinkImpl it) {
        return new IssueLink(it);
      }
    }));
  }

  // Returns the issue's watchers; this requires the VIEW_WATCHERS operation on the issue, not just
  // READ.
  @GET
  @Path("/{issue}/watcher")
  public WatchersList get_IssueWatcher(@Transformer("issueById") @PathParam("issue") Entity issue) {
    IsLoggedInSecurityConstraint.check();
    IsIssueAccessibleSecurityConstraint.check(issue, Operation.VIEW_WATCHERS);
    // The watchers are calculated first and then wrapped in a WatchersList for the response.
    IssueWatchers watchers = new IssueWatchers(issue);
    watchers.calculate();
    return new WatchersList(watchers);
  }

  // Adds a link described by the request body to the issue; only the login check is made here, the
  // rest is left to RestUtil.linkIssues.
  @PUT
  @Path("/{issue}/link")
  @Consumes({MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8"})
  public Response put_IssueLink(@Transformer("issueById") @PathParam("issue") Entity issue, LinkFieldValue linkValue) {
    IsLoggedInSecurityConstraint.check();
    RestUtil.linkIssues(issue, linkValue);
    return Response.ok().build();
  }

  // Returns up to max historical states of the issue as Issue DTOs, defaulting to 100.
  @GET
  @Path("/{issue}/history")
  public List<Issue> get_IssueHistory(@Transformer("issueById") @PathParam("issue") final Entity issue, @QueryParam("max") Integer max, @QueryParam("with") final Set<String> with) {
    IsLoggedInSecurityConstraint.check();
    IsIssueAccessibleSecurityConstraint.check(issue, Operation.READ);
    // A missing max becomes 100; an explicit value is unboxed as given.
    final int maxIssues = (max == null ? 100 : (int) max);
    // The wrapper lets the anonymous transaction body hand its list back to this method, because a
    // local variable captured by the inner class must be final.
    final Wrappers._T<List<Issue>> result = new Wrappers._T<List<Issue>>();
    // History is read in a new transaction of its own, and the DTOs are built inside it so their
    // data is read while that session is open.
    _Txn.runNew(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // maxIssues limits how many history entries are produced.
        Iterable<Entity> issueHistory = EventMethods.getHistoryIterable(issue, maxIssues);

        result.value = ListSequence.fromListWithValues(new ArrayList<Issue>(), Sequence.fromIterable(issueHistory).select(new ISelector<Entity, Issue>() {
          public Issue select(Entity it) {
            return new Issue(it, false, false, getShouldInclude(with));
          }
        }));
        // Reverting the session discards anything changed in it while reconstructing history, so
        // nothing from this read is saved; the DTOs were already built above.
        DnqUtils.getCurrentTransientSession().revert();
      }
    });
    // The list filled inside the transaction is returned once runNew has finished.
    return result.value;
  }

  // Returns the issue's change set as IssueChanges after a READ check.
  @GET
  @Path("/{issue}/changes")
  public IssueChanges get_IssueChanges(@Transformer("issueById") @PathParam("issue") Entity issue) {
    IsLoggedInSecurityConstraint.check();
    IsIssueAccessibleSecurityConstraint.check(issue, Operation.READ);
    return new IssueChanges(issue);
  }

  // Creates an issue from query parameters plus any uploaded files and returns it in the IssueOld
  // format.
  @POST
  public IssueOld post(@QueryParam("project") String project, @QueryParam("assignee") String assignee, @QueryParam("summary") String summary, @QueryParam("description") String description, @QueryParam("priority") String priority, @QueryParam("type") String type, @QueryParam("subsystem") String subsystem, @QueryParam("state") String state, @QueryParam("affectsVersion") String affectsVersion, @QueryParam("fixedVersions") String fixedVersions, @QueryParam("fixedInBuild") String fixedInBuild, @QueryParam("permittedGroup") String permittedGroup) {
    IsLoggedInSecurityConstraint.check();
    // Uploaded file items from the current multipart request are passed along so they can be
    // attached to the new issue.
    Entity issue = RestUtil.createIssue(project, assignee, summary, description, priority, type, subsystem, state, affectsVersion, fixedVersions, FileUploadRequestProcessor.getFileItems(), fixedInBuild, permittedGroup);
    // Flushing here saves the new issue within this request, so a constraint failure surfaces as
    // an exception before a success response is built.
    DnqUtils.getCurrentTransientSession().flush();
    return new IssueOld(issue);
  }

  // Creates an issue like post but answers 201 Created with a Location of /issue/{id}, using the
  // id from IssueImpl.getId.
  @PUT
  public Response put(@QueryParam("project") String project, @QueryParam("assignee") String assignee, @QueryParam("summary") String summary, @QueryParam("description") String description, @QueryParam("priority") String priority, @QueryParam("type") String type, @QueryParam("subsystem") String subsystem, @QueryParam("state") String state, @QueryParam("affectsVersion") String affectsVersion, @QueryParam("fixedVersions") String fixedVersions, @QueryParam("fixedInBuild") String fixedInBuild, @QueryParam("permittedGroup") String permittedGroup) {
    IsLoggedInSecurityConstraint.check();
    Entity issue = RestUtil.createIssue(project, assignee, summary, description, priority, type, subsystem, state, affectsVersion, fixedVersions, FileUploadRequestProcessor.getFileItems(), fixedInBuild, permittedGroup);
    // The issue is flushed before its id is read for the Location URI.
    DnqUtils.getCurrentTransientSession().flush();
    return Response.created(UrlUtil.getRestPathUri(new String[]{"issue"}).addPathElements(new String[]{((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue)}).addQueryParameters(new QueryParameter[0]).toURI()).build();
  }

  // Updates summary and optionally description of an existing issue; UPDATE access is required.
  @POST
  @Path("/{issue}")
  public Response post_Issue(@Transformer("issueById") @PathParam("issue") Entity issue, @QueryParam("summary") String summary, @QueryParam("description") String description) {
    IsLoggedInSecurityConstraint.check();
    IsIssueAccessibleSecurityConstraint.check(issue, Operation.UPDATE);
    // A null or empty summary is rejected; other values, including whitespace only, are stored as
    // given.
    if (summary == null || summary.length() == 0) {
      // For a removed issue the validation error is raised without the entity; otherwise it is
      // tied to the issue as a TransientEntity.
      throw (EntityOperations.isRemoved(issue) ?
        new ConstraintsValidationException(new UserConstraintValidationException("Summary can't be empty")) :
        new ConstraintsValidationException(new UserConstraintValidationException("Summary can't be empty", (TransientEntity) issue)));
    } else {
      PrimitiveAssociationSemantics.set(issue, "summary", summary, String.class);
      // The description is written only when supplied, so omitting it leaves the stored text
      // untouched while the summary is still replaced.
      if (description != null) {
        PrimitiveAssociationSemantics.setBlobWithFixedNewlines(issue, "description", description);
      }
      DnqUtils.getCurrentTransientSession().flush();
      // Success is an empty plain-text 200 response after the flush.
      return Response.ok().type(MediaType.TEXT_PLAIN_TYPE + ";charset=UTF-8").build();
    }
  }

  // Older upload endpoint: attaches every uploaded file to the issue and, when name is given,
  // renames the files with numbered names based on it.
  @POST
  @Path("/attachment/{issue}")
  public String post_AttachmentIssue(@Transformer("issueById") @PathParam("issue") Entity issue, @QueryParam("group") String group, @QueryParam("name") String name) {
    IsLoggedInSecurityConstraint.check();
    // No author or creation time is given, so the attach check runs with nulls for both.
    CanAttachSecurityConstraint.check(issue, null, null);
    if (Sequence.fromIterable(FileUploadRequestProcessor.getFileItems()).isNotEmpty()) {
      // The extension of the first uploaded file seeds the numbering so the first index is
      // computed for that extension.
      String prevExtension = FilenameUtils.getExtension(((DiskFileItem) Sequence.fromIterable(FileUploadRequestProcessor.getFileItems()).first()).getName());
      // The starting index comes from AttachmentUtil for this issue, name and extension.
      int attachmentIndex = AttachmentUtil.getUniqueAttachmentIndex(issue, name, prevExtension);
      // Files are processed in upload order, so numbering follows that order.
      for (DiskFileItem it : Sequence.fromIterable(FileUploadRequestProcessor.getFileItems())) {
        Entity issueAttachment = IssueAttachmentImpl.constructor(it);
        // Without a name the files are not renamed here.
        if (name != null && name.length() > 0) {
          String extension = FilenameUtils.getExtension(it.getName());
          // When the extension changes the index is recomputed for the new extension; if "png"
          // starts at 1, two .png files get 1 and 2 and a following .txt takes the index computed
          // for "txt".
          if (!(objectsEqual(extension, prevExtension))) {
            prevExtension = extension;
            attachmentIndex = AttachmentUtil.getUniqueAttachmentIndex(issue, name, prevExtension);
          }
          ((PersistentFileImpl) DnqUtils.getPersistentClassInstance(issueAttachment, "PersistentFile")).setName(AttachmentUtil.getUniqueAttachmentName(issue, attachmentIndex, name, extension), issueAttachment);
          // The index is bumped after each rename so consecutive files with the same extension get
          // distinct numbers.
          attachmentIndex++;
        }
        // Each attachment gets the permitted group resolved from the group parameter before it is
        // added to the issue.
        DirectedAssociationSemantics.setToOne(issueAttachment, "permittedGroup", RestUtil.getUserGroup(group, "group"));
        ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).addAttachment(issueAttachment, issue);
      }
    }
    // The same text is returned even when no files were uploaded.
    return "files attached";
  }

  // Attaches uploaded files, optionally on behalf of another author and with a given creation
  // time, and answers with JSON built by RestUtil.
  @POST
  @Path("/{issue}/attachment")
  @Produces(MediaType.APPLICATION_JSON)
  public Response post_IssueAttachment(@Transformer("issueById") @PathParam("issue") Entity issue, @QueryParam("group") String group, @QueryParam("name") String name, @QueryParam("authorLogin") String authorLogin, @QueryParam("created") Long created, @QueryParam("window_id") String window_id) {
    IsLoggedInSecurityConstraint.check();
    // The attach check also sees authorLogin and created, since both change who the attachment is
    // recorded for and when.
    CanAttachSecurityConstraint.check(issue, authorLogin, created);
    // A missing or empty authorLogin means the current user is the author; otherwise the user is
    // looked up by login.
    Entity author = (authorLogin == null || authorLogin.length() == 0) ? CurrentUserResidence.getResident() : UserImpl.findUser(authorLogin);
    // Declared outside the try so the attachment created inside it is available for the response
    // after the principal is restored.
    final Entity issueAttachment;
    try {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(author);
      // Attaching and flushing both run while the author is the server principal, so both act as
      // that user.
      issueAttachment = RestUtil.attachFile(issue, name, FileUploadRequestProcessor.getFileItems(), group, created);
      // The flush is inside the try so that saving also happens under the temporary principal; the
      // finally block unsets it even if the flush throws.
      DnqUtils.getCurrentTransientSession().flush();
    } finally {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
    }
    // The response is built only after the principal has been restored.
    return RestUtil.responseOnAttachIssue(issueAttachment);
  }

  // Attaches an image sent as base64 in a JSON body, optionally on behalf of another author.
  @POST
  @Path("/{issue}/base64img")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Response post_IssueBase64img(@Transformer("issueById") @PathParam("issue") Entity issue, @QueryParam("authorLogin") String authorLogin, @QueryParam("window_id") String window_id, Base64String data) {
    IsLoggedInSecurityConstraint.check();
    CanAttachSecurityConstraint.check(issue, authorLogin, null);
    // Author selection is the same as in post_IssueAttachment: current user unless a non-empty
    // login is given.
    Entity author = (authorLogin == null || authorLogin.length() == 0) ? CurrentUserResidence.getResident() : UserImpl.findUser(authorLogin);
    Entity issueAttachment = null;
    try {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(author);
      // RestUtil decodes the body into an attachment entity, which is then added to the issue
      // explicitly.
      issueAttachment = RestUtil.attachmentFromBase64(data, issue);
      ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).addAttachment(issueAttachment, issue);
      // Saving happens under the temporary principal; the finally block restores the principal
      // whether or not attaching or saving succeeds.
      DnqUtils.getCurrentTransientSession().flush();
    } finally {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
    }
    return RestUtil.responseOnAttachIssue(issueAttachment);
  }

  // Older command endpoint: applies a command, with optional comment and visibility group, to the
  // issue and echoes the command text.
  @POST
  @Path("/execute/{issue}")
  public String post_ExecuteIssue(@Transformer("issueById") @PathParam("issue") Entity issue, @QueryParam("command") String command, @QueryParam("comment") String comment, @QueryParam("group") String group, @QueryParam("disableNotifications") boolean disableNotifications) {
    IsLoggedInSecurityConstraint.check();
    IsNotGuestSecurityConstraint.check();
    IsIssueAccessibleSecurityConstraint.check(issue, Operation.READ);
    // Guests are refused and READ access is required; the command itself is applied by
    // RestUtil.applyCommandUnsecured without a further check here.
    RestUtil.applyCommandUnsecured(issue, command, comment, group, disableNotifications);
    return "Command applied: " + command;
  }

  // Applies a command like post_ExecuteIssue but may run it as another user and answers with an
  // empty 200.
  @POST
  @Path("/{issue}/execute")
  public Response post_IssueExecute(@Transformer("issueById") @PathParam("issue") Entity issue, @QueryParam("command") String command, @QueryParam("comment") String comment, @QueryParam("group") String group, @QueryParam("disableNotifications") boolean disableNotifications, @QueryParam("runAs") String runAs) {
    IsLoggedInSecurityConstraint.check();
    IsNotGuestSecurityConstraint.check();
    IsIssueAccessibleSecurityConstraint.check(issue, Operation.READ);
    // Run-as handling and its permission rule are left to RestUtil.applyCommandRunAs.
    RestUtil.applyCommandRunAs(issue, runAs, command, comment, group, disableNotifications);
    return Response.ok().build();
  }

  // Turns a draft issue into a reported issue and answers 201 Created with the new location.
  @POST
  @Path("/{issue}/report")
  public Response post_IssueReport(@Transformer("issueById") @PathParam("issue") Entity issue) {
    IsLoggedInSecurityConstraint.check();
    IsIssueAccessibleSecurityConstraint.check(issue, Operation.UPDATE);
    // Only drafts can be reported; a non-draft issue gives a 400 BadRequestException.
    if (!(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isDraft(issue))) {
      throw new BadRequestException("Issue is already reported");
    }
    // The reported issue is the entity returned by DraftUtil.reportDraft, which may differ from
    // the draft passed in.
    Entity reported = DraftUtil.reportDraft(issue);
    // Unlike put, the Location path uses the store id of the returned entity rather than the value
    // of IssueImpl.getId.
    return Response.created(UrlUtil.getRestPathUri(new String[]{"issue"}).addPathElements(new String[]{reported.getId().toString()}).addQueryParameters(new QueryParameter[0]).toURI()).build();
  }

  // Gives command completion for one issue, optionally computed as another user.
  @GET
  @Path("/{issue}/execute/intellisense")
  public IntelliSense get_IssueExecuteIntellisense(@Transformer("issueById") @PathParam("issue") Entity issue, @QueryParam("command") String command, @QueryParam("runAs") String runAs, @QueryParam("caret") Integer caret, @QueryParam("optionsLimit") Integer optionsLimit) {
    IsLoggedInSecurityConstraint.check();
    IsNotGuestSecurityConstraint.check();
    IsIssueAccessibleSecurityConstraint.check(issue, Operation.READ);
    IntelliSense intelliSense;
    // A non-empty runAs requires the caller to hold the application-wide ADMIN_APP permission,
    // otherwise 403.
    if (runAs != null && runAs.length() > 0) {
      if (!(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident()))) {
        throw new ForbiddenException(RestUtil.createSecurityErrorMessage(Permission.ADMIN_APP));
      }
      // The target user must exist; ResponseUtil.assertExist reports a missing user.
      Entity asUser = UserImpl.findUser(runAs);
      ResponseUtil.assertExist("No such user", asUser, "User", true);
      // Suggestions are computed while the target user is the server principal, and the finally
      // block restores the principal afterwards.
      try {
        ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(asUser);
        intelliSense = suggestCommand(issue, command, caret, optionsLimit);
      } finally {
        ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
      }
    } else {
      // Without runAs the suggestions are computed for the current user.
      intelliSense = suggestCommand(issue, command, caret, optionsLimit);
    }
    return intelliSense;
  }

  // Deletes a comment; guests are refused, READ is needed on the issue and DELETE on the comment.
  @DELETE
  @Path("/{issue}/comment/{comment}")
  public Response delete_IssueCommentComment(@Transformer("issueById") @PathParam("issue") Entity issue, @Transformer("commentByid") @PathParam("comment") Entity comment) {
    IsLoggedInSecurityConstraint.check();
    IsNotGuestSecurityConstraint.check();
    IsIssueAccessibleSecurityConstraint.check(issue, Operation.READ);
    IsCommentAccessibleSecurityConstraint.check(comment, Operation.DELETE);
    ((IssueCommentImpl) DnqUtils.getPersistentClassInstance(comment, "IssueComment")).delete(comment);
    return Response.ok().build();
  }

  // Removes an attachment from the issue; guests are refused, READ is needed on the issue and
  // DELETE on the attachment.
  @DELETE
  @Path("/{issue}/attachment/{attachment}")
  public Response delete_IssueAttachmentAttachment(@Transformer("issueById") @PathParam("issue") Entity issue, @Transformer("attachmentById") @PathParam("attachment") Entity attachment, @QueryParam("window_id") String window_id) {
    IsLoggedInSecurityConstraint.check();
    IsNotGuestSecurityConstraint.check();
    IsIssueAccessibleSecurityConstraint.check(issue, Operation.READ);
    IsAttachmentAccessibleSecurityConstraint.check(issue, attachment, Operation.DELETE);
    ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).removeAttachment(attachment, issue);
    return Response.ok().build();
  }

  // Updates a comment from the body; only fields present in the body are changed.
  @PUT
  @Path("/{issue}/comment/{comment}")
  public Response put_IssueCommentComment(@Transformer("issueById") @PathParam("issue") Entity issue, @Transformer("commentByid") @PathParam("comment") Entity comment, Comment newComment) {
    IsLoggedInSecurityConstraint.check();
    IsIssueAccessibleSecurityConstraint.check(issue, Operation.READ);
    IsCommentAccessibleSecurityConstraint.check(comment, Operation.UPDATE);
    // A null text leaves the stored text alone, so a body with only a permitted group changes just
    // the group.
    if (newComment.getText() != null) {
      PrimitiveAssociationSemantics.setBlobWithFixedNewlines(comment, "text", newComment.getText());
    }
    // The group name is resolved through RestUtil before being set as the comment's permitted
    // group.
    if (newComment.getPermittedGroup() != null) {
      DirectedAssociationSemantics.setToOne(comment, "permittedGroup", RestUtil.getUserGroup(newComment.getPermittedGroup(), "permittedGroup"));
    }
    // Both changes are saved together by one flush.
    DnqUtils.getCurrentTransientSession().flush();
    return Response.ok().build();
  }

  // Returns one comment; a missing wikifyDescription is read as false.
  @GET
  @Path("/{issue}/comment/{comment}")
  public Comment get_IssueCommentComment(@Transformer("issueById") @PathParam("issue") final Entity issue, @Transformer("commentByid") @PathParam("comment") Entity comment, @QueryParam("wikifyDescription") Boolean wikifyDescription, @QueryParam("useGlobalLinks") final boolean useGlobalLinks) {
    IsLoggedInSecurityConstraint.check();
    IsIssueAccessibleSecurityConstraint.check(issue, Operation.READ);
    IsCommentAccessibleSecurityConstraint.check(comment, Operation.READ);
    return new Comment(comment, (wikifyDescription == null ? false : wikifyDescription), useGlobalLinks);
  }

  // Sets a custom field of the issue by field name, accepting one or more string values.
  @POST
  @Path("/customField/{issue}/{fieldName}")
  public String post_CustomFieldIssueFieldName(@Transformer("issueById") @PathParam("issue") final Entity issue, @PathParam("fieldName") final String fieldName, @QueryParam("value") List<String> value) {
    IsLoggedInSecurityConstraint.check();
    // The write check is made for this issue and this field name before the field is looked up.
    CanWriteCustomFieldSecurityConstraint.check(issue, fieldName);
    // Finds, among the fields of the issue's project, the first ProjectCustomField whose prototype
    // is named fieldName; a field not attached to that project is not found.
    final Entity field = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(AssociationSemantics.getToOne(issue, "project"), "fields"), "ProjectCustomField", new LinksEqualDecorator("prototype", new PropertyEqual("name", fieldName), "CustomFieldPrototype")));
    // No matching field in the project gives a 404.
    if (EntityOperations.equals(field, null)) {
      throw new RESTNotFoundException("No such field " + fieldName);
    } else {
      // Each string value is converted into a field value by the project field, so value=a&value=b
      // gives two values in that order.
      Iterable<Object> targetFieldValue = ListSequence.fromList(value).select(new ISelector<String, Object>() {
        public Object select(String it) {
          try {
            return ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).createValueFromString(it, field);
          } catch (ConstraintsValidationException e) {
            // A value the field cannot accept is reported as 400 naming the field and the
            // offending value.
            throw new BadRequestException("Field " + fieldName + " has no such value " + it);
          }
        }
      });
      ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(field, "prototype"), "CustomFieldPrototype")).setValues(issue, targetFieldValue, AssociationSemantics.getToOne(field, "prototype"));
      // The values are set through the field's prototype, then saved by the flush.
      DnqUtils.getCurrentTransientSession().flush();
      return "Field " + fieldName + " is set";
    }
  }

  // Deletes an issue after a DELETE check; the response comes from ResponseUtil.markDeleted.
  @DELETE
  @Path("/{issue}")
  public Response delete_Issue(@Transformer("issueById") @PathParam("issue") Entity issue) {
    IsLoggedInSecurityConstraint.check();
    IsIssueAccessibleSecurityConstraint.check(issue, Operation.DELETE);
    return ResponseUtil.markDeleted(issue);
  }

  // Lists the issue's tags as IssueTag DTOs after a READ check.
  @GET
  @Path("/{issue}/tags")
  public List<IssueTag> get_IssueTags(@Transformer("issueById") @PathParam("issue") Entity issue) {
    IsLoggedInSecurityConstraint.check();
    IsIssueAccessibleSecurityConstraint.check(issue, Operation.READ);
    return ListSequence.fromListWithValues(new ArrayList<IssueTag>(), Sequence.fromIterable(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getTags(issue)).select(new ISelector<Entity, IssueTag>() {
      public IssueTag select(Entity it) {
        return new IssueTag(it);
      }
    }));
  }

  // Returns the description with wiki markup stripped, rendered through the remove-markup
  // processor bound to this issue.
  @GET
  @Path("/{issue}/descriptionWithRemovedMarkup")
  public String get_IssueDescriptionWithRemovedMarkup(@Transformer("issueById") @PathParam("issue") final Entity issue) {
    IsLoggedInSecurityConstraint.check();
    IsIssueAccessibleSecurityConstraint.check(issue, Operation.READ);
    // As in get_IssueDescription, ContentBuilder gathers the indent, processed text and trailing
    // newline into one string.
    String description = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append(
          ((CharismaWikiProcessorRemoveMarkup) CharismaWikiProcessor.getInstance().createRemoveMarkupProcessor(PrimitiveAssociationSemantics.getBlobAsString(issue, "description"))).
            setIssueLinkissue(issue).
            processSafe(builderContext)

        );
        builderContext.appendNewLine();
      }
    }, false);
    return description;
  }

  // Finds the next free number for attachments whose base name starts with desiredName, looking at
  // the issue's current attachment names.
  private int getUniqueAttachmentIndex(Entity issue, String desiredName) {
    // Numbering starts at 1, which is also the result for a null or empty name.
    int attachmentIndex = 1;
    if (desiredName != null && desiredName.length() > 0) {
      // Base names drop the extension, so "shot3.png" is compared as "shot3".
      for (String fileName : Sequence.fromIterable(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getAttachments(issue)).select(new ISelector<Entity, String>() {
        public String select(Entity it) {
          return FilenameUtils.getBaseName((String) PrimitiveAssociationSemantics.get(it, "name", String.class, null));
        }
      })) {
        // Only names starting with desiredName count; with "shot", "screenshot" is ignored.
        if (fileName.startsWith(desiredName)) {
          // The tail is what follows the prefix: "shot3" gives "3", "shot" gives "".
          String fileNameTail = StringUtils.substring(fileName, desiredName.length());
          // An empty tail counts as 0 and a non-numeric one as -1; for "shot", "shot3" and "shotX"
          // the values are 0, 3 and -1.
          int fileNumericTail = (fileNameTail == null || fileNameTail.length() == 0 ? 0 : NumberUtils.toInt(fileNameTail, -1));
          // The index only grows, so in that example it ends at 4, one past the highest number
          // found.
          if (fileNumericTail >= attachmentIndex) {
            attachmentIndex = fileNumericTail + 1;
          }
        }
      }
    }
    return attachmentIndex;
  }

  // Builds command completion for one issue: parses the command with that issue selected, then
  // collects suggestions, recent commands and highlighting.
  private IntelliSense suggestCommand(Entity issue, String command, Integer caret, Integer optionsLimit) {
    Context context = new Context();
    // The issue is placed in the context as the only selected issue so the command is parsed
    // against it.
    Iterable<Entity> selectedIssues = QueryOperations.singleton(issue);
    context.setSelectedIssues(selectedIssues);
    // An empty or missing command is replaced by a single space before parsing.
    if (command == null || command.length() == 0) {
      command = " ";
    }
    // A missing limit becomes 15; any supplied value is used as is.
    if (optionsLimit == null) {
      optionsLimit = 15;
    }
    // The default caret is the end of the command, which is 1 for the single-space command.
    if (caret == null) {
      caret = command.length();
    }
    ICommandList commandList = CommandUtil.parse(command, context);
    // Suggestions are taken from the parsed command list at the caret position.
    Iterable<SuggestItem> items = CommandUtil.suggest(commandList, caret, optionsLimit);
    // Recent commands come from the current principal's recent-command cache, matched against the
    // same text and caret.
    Iterable<SuggestItem> recent = RecentCommandsCache.get(CurrentUserResidence.getResident()).getSuggests(command, caret);
    // Each parsed cell becomes a highlighting range of its start and length; a cell from 4 to 9
    // gives start 4, length 5.
    Iterable<StyleRange> ranges = Sequence.fromIterable(commandList.getCells()).select(new ISelector<ICell, StyleRange>() {
      public StyleRange select(ICell it) {
        return new StyleRange(it.getStart(), it.getEnd() - it.getStart(), TokenStyleUtil.getStyle(it), null);
      }
    });
    return new IntelliSense(items, recent, ranges);
  }

  // Applies a command either as the current user or, when runAs is set, as the named user under a
  // temporary principal.
  private void applyCommandRunAs(Entity issue, String runAs, String command, String comment, String group, boolean disableNotifications) {
    if (runAs != null && runAs.length() > 0) {
      // The run-as check asks whether the current user has UPDATE_PROJECT on the issue's project.
      if (!(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.UPDATE_PROJECT, AssociationSemantics.getToOne(issue, "project"), CurrentUserResidence.getResident()))) {
        throw new ForbiddenException(RestUtil.createSecurityErrorMessage(Permission.ADMIN_APP));
      }
      // The target user is looked up by login and must exist before the principal is switched.
      Entity asUser = UserImpl.findUser(runAs);
      ResponseUtil.assertExist("No such user", asUser, "User", true);
      // The finally block restores the principal even if applying the command throws.
      try {
        ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(asUser);
        RestUtil.applyCommandUnsecured(issue, command, comment, group, disableNotifications);
      } finally {
        ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
      }
    } else {
      RestUtil.applyCommandUnsecured(issue, command, comment, group, disableNotifications);
    }
  }

  // Runs one filter across all projects and wraps the matches in an IssueList filtered by the
  // "with" set.
  private IssueList getIssuesForSearch(String filter, Integer after, Integer max, Long updatedAfter, Set<String> with) {
    Iterable<Entity> result = RestUtil.getFilteredIssues(null, filter, after, max, updatedAfter);
    return new IssueList(result, getShouldInclude(with));
  }

  // Builds the predicate that decides, by field name, which fields the DTOs include; matching
  // ignores case.
  private _FunctionTypes._return_P1_E0<? extends Boolean, ? super String> getShouldInclude(Set<String> with) {
    // The set is held in a wrapper because it is replaced below and is also read by the inner
    // class.
    final Wrappers._T<Set<String>> _with = new Wrappers._T<Set<String>>(with);
    final _FunctionTypes._return_P1_E0<? extends Boolean, ? super String> shouldIncludeField;
    // When the request has no "with" parameter JAX-RS supplies an empty set, and every field is
    // included.
    if (SetSequence.fromSet((_with.value)).isNotEmpty()) {
      // Names are lowercased once here; with {"Summary"} the set becomes {"summary"}, so "SUMMARY"
      // is accepted and "description" is not.
      _with.value = SetSequence.fromSetWithValues(new HashSet<String>(), SetSequence.fromSet((_with.value)).select(new ISelector<String, String>() {
        public String select(String it) {
          return it.toLowerCase();
        }
      }));
      shouldIncludeField = new _FunctionTypes._return_P1_E0<Boolean, String>() {
        public Boolean invoke(String name) {
          return SetSequence.fromSet((_with.value)).contains(name.toLowerCase());
        }
      };
    } else {
      // The fallback accepts every field name.
      shouldIncludeField = new _FunctionTypes._return_P1_E0<Boolean, String>() {
        public Boolean invoke(String fieldName) {
          return true;
        }
      };
    }
    return shouldIncludeField;
  }

  // Compares two values with null allowed: both null are equal, and null never equals a non-null
  // value.
  private static boolean objectsEqual(Object one, Object another) {
    return (one != null ? one.equals(another) : one == another);
  }
}
