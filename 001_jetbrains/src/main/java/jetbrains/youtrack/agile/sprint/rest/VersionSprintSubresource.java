/*
 * Serves one agile sprint over JAX-RS: it renders the sprint page, board, backlog, task editor and
 * progress, and changes issues, swimlanes, sprint settings and per-user view state within that
 * sprint. Each handler first checks login and a permission, then changes entities through the
 * persistence helpers. It then flushes the current transient session and usually answers with a
 * re-rendered fragment from getBoard or getTask. The sprint entity given to the constructor is the
 * state every handler reads. Moves and creations go through moveIssue, getColumnForIssue and
 * assertIssueMatchesBoardQuery, which either reject with a localized error or attach an HTML
 * notice linking to the issue editor.
 */
package jetbrains.youtrack.agile.sprint.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.sun.jersey.spi.container.ResourceFilters;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import jetbrains.charisma.authentication.IAuthenticationManager;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.rest.CanAttachSecurityConstraint;
import jetbrains.charisma.rest.IsIssueAccessibleSecurityConstraint;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.charisma.rest.RestUtil;
import jetbrains.charisma.rest.UrlUtilExt;
import jetbrains.charisma.restInternal.CommandRestUtil;
import jetbrains.charisma.smartui.commands.RecentCommandsCache;
import jetbrains.charisma.smartui.parser.search.ParseResult;
import jetbrains.charisma.smartui.parser.search.Parser;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.wiki.CharismaWikiProcessor;
import jetbrains.charisma.wiki.CharismaWikiProcessorMarkup;
import jetbrains.charisma.wiki.tagCreators.AttrManufactures;
import jetbrains.charisma.workflow.exceptions.FieldRequiredException;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.rpc.rest.runtime.TransactionalResourceFilter;
import jetbrains.mps.webr.rpc.rest.runtime.BadRequestException;
import jetbrains.mps.webr.rpc.rest.runtime.ForbiddenException;
import jetbrains.mps.webr.rpc.rest.runtime.RESTNotFoundException;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.rpc.rest.runtime.Transformer;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.FileUploadRequestProcessor;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.chart.ChartSubresource;
import jetbrains.youtrack.agile.common.persistence.AgileColumnImpl;
import jetbrains.youtrack.agile.common.persistence.AgileExt;
import jetbrains.youtrack.agile.common.persistence.AgileImpl;
import jetbrains.youtrack.agile.common.persistence.AgileUserProfileImpl;
import jetbrains.youtrack.agile.common.persistence.IssueExt;
import jetbrains.youtrack.agile.common.persistence.SwimlaneSettingsImpl;
import jetbrains.youtrack.agile.common.rest.CanChangeColumnSecurityConstraint;
import jetbrains.youtrack.agile.common.rest.CanSetSprintVersionSecurityConstraint;
import jetbrains.youtrack.agile.common.rest.CheckSecurityConstraint;
import jetbrains.youtrack.agile.plugin.FieldRequiredErrorBean;
import jetbrains.youtrack.agile.sprint.backlog.Backlog;
import jetbrains.youtrack.agile.sprint.backlog.BacklogTemplate;
import jetbrains.youtrack.agile.sprint.dto.Board;
import jetbrains.youtrack.agile.sprint.dto.Task;
import jetbrains.youtrack.agile.sprint.editIssue.EditIssue;
import jetbrains.youtrack.agile.sprint.editIssue.EditIssueTemplate;
import jetbrains.youtrack.agile.sprint.persistent.SprintImpl;
import jetbrains.youtrack.agile.sprint.persistent.SprintProgressImpl;
import jetbrains.youtrack.agile.sprint.persistent.UserSwimlaneSettingsImpl;
import jetbrains.youtrack.agile.sprint.ui.BoardTemplate;
import jetbrains.youtrack.agile.sprint.ui.SprintTemplate;
import jetbrains.youtrack.agile.sprint.ui.TaskTemplate;
import jetbrains.youtrack.workflow.model.StateMachine;
import jetbrains.youtrack.workflow.persistent.WorkflowRuleImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.controller.BaseApplication;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Every request passes through TransactionalResourceFilter; the handlers below assume
 * DnqUtils.getCurrentTransientSession returns an open session they can flush or revert.
 */
@ResourceFilters(value = {TransactionalResourceFilter.class})
public class VersionSprintSubresource implements Resource {
  // Shared class logger, used for the failed login redirect in get and the trace line in
  // moveIssue.
  protected static Log log = LogFactory.getLog(VersionSprintSubresource.class);

  // The sprint every handler and helper works on; it is assigned once, and handlers dereference it
  // without checking, so a usable instance comes from the one-argument constructor.
  private final Entity sprint;

  // Leaves sprint null; the handlers below pass sprint straight into persistence calls, so they
  // expect the other constructor to have been used.
  public VersionSprintSubresource() {
    this.sprint = null;
  }

  // The annotation alone does not stop a null, so this explicit check throws
  // IllegalArgumentException at construction instead of failing later inside a handler.
  public VersionSprintSubresource(@NotNull final Entity sprint) {
    if (sprint == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "sprint", "jetbrains/youtrack/agile/sprint/rest/VersionSprintSubresource", "<init>"));
    }
    this.sprint = sprint;
  }

  // Hands the /chart path to ChartSubresource for the same sprint; no login or view check runs
  // here before delegating.
  @Path("/chart")
  public ChartSubresource sub_Chart() {
    return new ChartSubresource(sprint);
  }

  // Renders the full sprint page for an optional search query q, which is passed unchanged into
  // the Board.
  @GET
  public Response get(@QueryParam("q") String q) {

    IsLoggedInSecurityConstraint.check();
    // Guests pass this check even without view rights, so the block below can send them to the
    // login page instead of failing the request outright.
    CheckSecurityConstraint.check(((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).canViewSprint(sprint) || ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident()), null);


    // A guest who cannot view the sprint is redirected to the login URL, and the handler returns
    // null because the redirect has already been written to the servlet response.
    if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident()) && !((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).canViewSprint(sprint)) {
      try {
        BaseApplication.getResponse().sendRedirect(((IAuthenticationManager) ServiceLocator.getBean("authenticationManager")).getLogin().url());
        return null;
      } catch (IOException e) {
        if (log.isErrorEnabled()) {
          log.error("Problems with redirect to login", e);
        }
        // With false the constraint fails, so a redirect that throws IOException still denies the
        // request rather than continuing on to render the page.
        CheckSecurityConstraint.check(false, null);
      }
    }

    ((AgileUserProfileImpl) DnqUtils.getPersistentClassInstance(AgileUserProfileImpl.getAgileUserProfile(CurrentUserResidence.getResident()), "AgileUserProfile")).setLastVisitedSprint(sprint, AgileUserProfileImpl.getAgileUserProfile(CurrentUserResidence.getResident()));

    // Another step of the same request may leave a version problem message in this request
    // attribute; it is read here and removed so it is shown once with the page and not picked up
    // again later in the request.
    String errorMessage = toStringOrNull(BaseApplication.getRequest().getAttribute("jetbrains.youtrack.agile.version_problems"));
    BaseApplication.getRequest().removeAttribute("jetbrains.youtrack.agile.version_problems");

    // The error message may be null, in which case the page renders without a notice.
    return SprintTemplate.build(SprintTemplate.SprintBuilder.create().board(new Board(sprint, q)).errorMessage(errorMessage)).render();
  }

  // Returns only the board fragment; unlike get, guests without view rights are rejected here and
  // are never redirected.
  @GET
  @Path("/board")
  public Response get_Board(@QueryParam("q") String q) {

    IsLoggedInSecurityConstraint.check();
    CheckSecurityConstraint.check(((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).canViewSprint(sprint), null);


    return getBoard(q);
  }

  // Renders the backlog fragment for this sprint after the same view check as the board.
  @GET
  @Path("/backlog")
  public Response get_Backlog() {

    IsLoggedInSecurityConstraint.check();
    CheckSecurityConstraint.check(((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).canViewSprint(sprint), null);


    // A sprint with no versionName has no backlog, so the request fails with a localized
    // BadRequestException before anything is built.
    if (PrimitiveAssociationSemantics.get(sprint, "versionName", String.class, null) == null) {
      throw new BadRequestException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("VersionSprint.Can_not_get_backlog_for_sprint_with_empty_version", new Object[0]));
    }

    // Like every fragment endpoint here, it renders while excluding SprintTemplate's dependencies.
    return BacklogTemplate.build(BacklogTemplate.BacklogBuilder.create().backlog(new Backlog(sprint))).exludeDependencies(SprintTemplate.class).render();
  }

  // Opens the issue editor in the context of this sprint; the issue comes from the path through
  // the issueById transformer, and READ access is enough.
  @GET
  @Path("/editTask/{issue}")
  public Response get_EditTaskIssue(@Transformer("issueById") @PathParam("issue") Entity issue) {

    IsLoggedInSecurityConstraint.check();
    IsIssueAccessibleSecurityConstraint.check(issue, Operation.READ);


    return EditIssueTemplate.build(EditIssueTemplate.EditIssueBuilder.create().issue(new EditIssue(sprint, issue))).exludeDependencies(SprintTemplate.class).render();
  }

  // Saves a new description and returns it rendered as wiki markup, so the client can show the
  // result without a second request.
  @POST
  @Path("/editTask/{issue}/description")
  public String post_EditTaskIssueDescription(@Transformer("issueById") @PathParam("issue") final Entity issue, String description) {

    IsLoggedInSecurityConstraint.check();
    IsIssueAccessibleSecurityConstraint.check(issue, Operation.UPDATE);


    // The description is stored with newlines normalized and flushed before rendering, so the blob
    // read back below is the stored value, not the raw request body.
    PrimitiveAssociationSemantics.setBlobWithFixedNewlines(issue, "description", description);
    DnqUtils.getCurrentTransientSession().flush();

    // The builder produces the HTML string: the wiki processor is bound to this issue for issue
    // links and for the issue's attribute filter, and processSafe writes the output.
    String retVal = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {

        builderContext.appendIndent();
        builderContext.append(((CharismaWikiProcessorMarkup) CharismaWikiProcessor.getInstance().createProcessor(PrimitiveAssociationSemantics.getBlobAsString(issue, "description"))).setIssueLinkissue(issue).setCharismaWikiProcessor_attrFilter(AttrManufactures.forIssue(issue)).processSafe(builderContext));
        builderContext.appendNewLine();

      }
    }, false);

    // The response body is the rendered HTML string, not a JSON object.
    return retVal;
  }

  // Updates an issue's summary after UPDATE access is confirmed.
  @POST
  @Path("/editTask/{issue}/summary")
  public Response post_EditTaskIssueSummary(@Transformer("issueById") @PathParam("issue") Entity issue, @QueryParam("summary") String summary) {

    IsLoggedInSecurityConstraint.check();
    IsIssueAccessibleSecurityConstraint.check(issue, Operation.UPDATE);


    // Leading and trailing whitespace is dropped first, so a summary of three spaces becomes the
    // empty string and is rejected below.
    summary = (summary == null ? null : summary.trim());
    if (summary == null || summary.length() == 0) {
      // Both branches throw the same localized summary required error; the entity is attached to
      // the validation exception only when the issue has not been removed.
      throw (EntityOperations.isRemoved(issue) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Errors.Summary_is_required", new Object[0]))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Errors.Summary_is_required", new Object[0]), (TransientEntity) issue)));
    }

    // Stores the trimmed summary and flushes; success is an empty 200 response.
    PrimitiveAssociationSemantics.set(issue, "summary", summary, String.class);
    DnqUtils.getCurrentTransientSession().flush();
    return Response.ok().build();
  }

  // Runs a command on the issue from the editor, using the request body as the command comment,
  // then re-renders the editor.
  @POST
  @Path("/editTask/{issue}/command")
  public Response post_EditTaskIssueCommand(@Transformer("issueById") @PathParam("issue") Entity issue, @QueryParam("command") String command, @QueryParam("group") String group, String comment) {

    IsLoggedInSecurityConstraint.check();
    // Only READ access is checked before RestUtil.applyCommandUnsecured applies the command text.
    IsIssueAccessibleSecurityConstraint.check(issue, Operation.READ);


    // Notifications are not disabled here (last argument false), and the flush runs before the
    // editor is rebuilt, so the re-rendered editor reads the updated issue.
    RestUtil.applyCommandUnsecured(issue, command, comment, group, false);
    DnqUtils.getCurrentTransientSession().flush();


    // Rebuilds EditIssue from scratch for the same sprint and issue, the same way
    // get_EditTaskIssue does.
    return EditIssueTemplate.build(EditIssueTemplate.EditIssueBuilder.create().issue(new EditIssue(sprint, issue))).exludeDependencies(SprintTemplate.class).render();
  }

  // Attaches uploaded files to an issue; the optional created timestamp goes to both the
  // permission check and the attach call.
  @POST
  @Path("/editTask/{issue}/attachment")
  public Response post_EditTaskIssueAttachment(@Transformer("issueById") @PathParam("issue") Entity issue, @QueryParam("group") String group, @QueryParam("name") String name, @QueryParam("created") Long created) {

    IsLoggedInSecurityConstraint.check();
    // CanAttachSecurityConstraint replaces the usual issue access check, with null in place of the
    // second argument.
    CanAttachSecurityConstraint.check(issue, null, created);


    // The files come from FileUploadRequestProcessor.getFileItems, not from a method parameter;
    // success returns the plain text ok.
    RestUtil.attachFile(issue, name, FileUploadRequestProcessor.getFileItems(), group, created);
    DnqUtils.getCurrentTransientSession().flush();
    return Response.ok("ok").build();
  }

  // Returns the sprint's settings as a SprintSettings bean built from the entity.
  @GET
  @Path("/settings")
  public SprintSettings get_Settings() {

    IsLoggedInSecurityConstraint.check();
    CheckSecurityConstraint.check(((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).canViewSprint(sprint), null);


    return new SprintSettings(sprint);
  }

  // Reports per-entity counts from the sprint's progress record.
  @GET
  @Path("/progress")
  public Response get_Progress() {

    IsLoggedInSecurityConstraint.check();
    CheckSecurityConstraint.check(((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).canViewSprint(sprint), null);


    // The sprint's progress entity computes the counts; loadCount may return null, which means
    // nothing to report.
    Entity sprintProgress = ((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).getProgress(sprint);
    Map<Entity, Integer> progress = ((SprintProgressImpl) DnqUtils.getPersistentClassInstance(sprintProgress, "SprintProgress")).loadCount(sprintProgress);
    Response response;
    // A null map becomes 204 No Content; a map, even an empty one, is wrapped in SprintProgress
    // and returned with 200.
    if (progress == null) {
      response = Response.status(Response.Status.NO_CONTENT).build();
    } else {
      response = Response.ok(new SprintProgress(progress)).build();
    }
    return response;
  }

  // Applies start, finish and name from the posted settings; the sprint update right is required,
  // not only the view right.
  @POST
  @Path("/settings")
  public Response post_Settings(SprintSettings settings) {

    IsLoggedInSecurityConstraint.check();
    CheckSecurityConstraint.check(((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).canUpdateSprint(sprint), null);


    ((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).updateSprint(settings.getStart(), settings.getFinish(), settings.getName(), sprint);
    // The flush comes before the URL is built, so the returned path is built from the sprint's
    // stored values.
    DnqUtils.getCurrentTransientSession().flush();
    // The body is the context-relative sprint URL, shaped agile/<agile unique
    // id>/sprint/<versionName>, with each path element encoded.
    return Response.ok(UrlUtilExt.toContextPath(UrlUtil.getRestPathUri(new String[]{"agile"}).addPathElementsEncoded(new String[]{((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(sprint, "agile"), "Agile")).getUniqueId(AssociationSemantics.getToOne(sprint, "agile"))}).addPathElementsEncoded(new String[]{"sprint"}).addPathElementsEncoded(new String[]{(String) PrimitiveAssociationSemantics.get(sprint, "versionName", String.class, null)}).addPathElements(new String[0]).addQueryParameters(new QueryParameter[0])).toString()).build();
  }

  // Marks the sprint archived and tells the client where to go next through the Location header.
  @POST
  @Path("/archive")
  public Response post_Archive() {

    IsLoggedInSecurityConstraint.check();
    CheckSecurityConstraint.check(((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).canUpdateSprint(sprint), null);

    // The agile board is captured before archiving and reused inside the anonymous class below,
    // which is why it is final.
    final Entity agile = AssociationSemantics.getToOne(sprint, "agile");
    ((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).setArchived(true, sprint);
    DnqUtils.getCurrentTransientSession().flush();

    // A mutable holder is needed because the anonymous class below can only capture final locals
    // but must hand the URL back.
    final Wrappers._T<UrlUtil.Url> url = new Wrappers._T<UrlUtil.Url>();
    // The active sprint lookup and the URL building run in a new transaction through _Txn.runNew,
    // after the archive has been flushed in the current one.
    _Txn.runNew(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // getActiveSprint is asked for the current user's active sprint on the board; its
        // versionName becomes the last path element of the redirect.
        Entity mostRecentSprint = ((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).getActiveSprint(CurrentUserResidence.getResident(), agile);
        url.value = UrlUtil.getRestPathUri(new String[]{"agile"}).addPathElementsEncoded(new String[]{((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).getUniqueId(agile)}).addPathElementsEncoded(new String[]{"sprint"}).addPathElementsEncoded(new String[]{((SprintImpl) DnqUtils.getPersistentClassInstance(mostRecentSprint, "Sprint")).getVersionName(mostRecentSprint)}).addPathElements(new String[0]).addQueryParameters(new QueryParameter[0]);
      }
    });

    // The Location header carries the URL converted by toNoPrefixURI; the body is empty.
    return Response.ok().location(UrlUtilExt.toNoPrefixURI(url.value)).build();
  }

  // Deletes the sprint and redirects to the board's active sprint, following the same steps as
  // post_Archive.
  @DELETE
  public Response delete() {

    IsLoggedInSecurityConstraint.check();
    CheckSecurityConstraint.check(((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).canUpdateSprint(sprint), null);


    // The agile board is read before the delete, so the redirect below is built without reading
    // the deleted sprint.
    final Entity agile = AssociationSemantics.getToOne(sprint, "agile");
    ((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).delete(sprint);
    DnqUtils.getCurrentTransientSession().flush();

    // Holder that carries the URL out of the anonymous class, as in post_Archive.
    final Wrappers._T<UrlUtil.Url> url = new Wrappers._T<UrlUtil.Url>();
    // As in post_Archive, the replacement sprint is looked up in a separate transaction after the
    // delete has been flushed.
    _Txn.runNew(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity mostRecentSprint = ((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).getActiveSprint(CurrentUserResidence.getResident(), agile);
        url.value = UrlUtil.getRestPathUri(new String[]{"agile"}).addPathElementsEncoded(new String[]{((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).getUniqueId(agile)}).addPathElementsEncoded(new String[]{"sprint"}).addPathElementsEncoded(new String[]{((SprintImpl) DnqUtils.getPersistentClassInstance(mostRecentSprint, "Sprint")).getVersionName(mostRecentSprint)}).addPathElements(new String[0]).addQueryParameters(new QueryParameter[0]);
      }
    });

    // Location points at the board's active sprint for the current user.
    return Response.ok().location(UrlUtilExt.toNoPrefixURI(url.value)).build();
  }

  // Stores the user's board detail level in their agile profile, then returns the board
  // re-rendered with that level.
  @POST
  @Path("/detailLevel/{detailLevel}")
  public Response post_DetailLevelDetailLevel(@PathParam("detailLevel") int detailLevel, @QueryParam("q") String q) {

    IsLoggedInSecurityConstraint.check();
    CheckSecurityConstraint.check(((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).canViewSprint(sprint), null);


    // The integer from the path is stored as given, with no range check in this method.
    PrimitiveAssociationSemantics.set(AgileUserProfileImpl.getAgileUserProfile(CurrentUserResidence.getResident()), "detailLevel", detailLevel, Integer.class);
    DnqUtils.getCurrentTransientSession().flush();

    return getBoard(q);
  }

  // Creates an issue in this sprint, either as a swimlane or as a task, and returns the updated
  // board or task fragment.
  @POST
  public Response post(@QueryParam("summary") String summary, @QueryParam("isSwimlane") boolean isSwimlane, @QueryParam("parentIssueId") String parentIssueId, @QueryParam("q") String q, @QueryParam("project") String project, String description) {

    IsLoggedInSecurityConstraint.check();
    // Both checks receive the raw project parameter, before an empty value is replaced by the
    // board's default project below.
    CanSetSprintVersionSecurityConstraint.check(sprint, project);
    CanChangeColumnSecurityConstraint.check(sprint, project);


    // Same summary rule as post_EditTaskIssueSummary: trimmed, and rejected when null or empty.
    summary = (summary == null ? null : summary.trim());
    if (summary == null || summary.length() == 0) {
      throw (EntityOperations.isRemoved(null) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Errors.Summary_is_required", new Object[0]))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Errors.Summary_is_required", new Object[0]), (TransientEntity) null)));
    }

    // When no project is given, the issue goes to the board's default project for new issues,
    // identified by its shortName.
    if (project == null || project.length() == 0) {
      project = (String) PrimitiveAssociationSemantics.get(((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(sprint, "agile"), "Agile")).getDefaultProjectToCreateIssue(AssociationSemantics.getToOne(sprint, "agile")), "shortName", String.class, null);
    }

    // The issue is created, assigned to this sprint's version and flushed before any swimlane or
    // task logic runs.
    Entity issue = RestUtil.createIssue(project, summary, description);
    ((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).setMyVersion(issue, sprint);
    DnqUtils.getCurrentTransientSession().flush();


    // Assigned in both branches below; it starts as null only because Java needs a value here.
    Response res = null;
    // Swimlane versus task is decided by the request flag; in both cases the issue is then
    // adjusted against the board with IssueExt.makeSatisfyQuery.
    if (isSwimlane) {
      ((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(sprint, "agile"), "Agile")).makeSwimlane(issue, AssociationSemantics.getToOne(sprint, "agile"));
    } else {
      ((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(sprint, "agile"), "Agile")).tryMakeTask(issue, AssociationSemantics.getToOne(sprint, "agile"));
    }
    IssueExt.makeSatisfyQuery(issue, AssociationSemantics.getToOne(sprint, "agile"));

    // The swimlane setting and the full board response apply only when the board shows swimlanes;
    // a swimlane request on a board without swimlanes falls through to the task path.
    if (isSwimlane && ((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(sprint, "agile"), "Agile")).isShowSwimlanes(AssociationSemantics.getToOne(sprint, "agile"))) {
      ((SwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(AssociationSemantics.getToOne(sprint, "agile"), "swimlaneSettings"), "SwimlaneSettings")).makeSwimlane(issue, AssociationSemantics.getToOne(AssociationSemantics.getToOne(sprint, "agile"), "swimlaneSettings"));
      String boardMessage = null;
      // If the new swimlane does not match the board query it will not appear, so an HTML notice
      // with an edit link is built.
      if (!assertIssueMatchesBoardQuery(issue)) {
        final String issueId = ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue);
        boardMessage = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {

            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("VersionSprint.Created_swimlane_doesn_t_satisfy_your_board_s_query_{edit_swimlane}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext builderContext) {

                builderContext.append("<a style=\"cursor: pointer\" onclick=\"sprint.board.editIssue('");
                // The issue id is escaped as a JavaScript string literal, because it sits inside
                // the onclick handler's quoted argument.
                builderContext.append(JsStringUtil.stringLiteral(issueId));
                builderContext.append("');\">");
                ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("VersionSprint.Edit_swimlane", builderContext, new Object[0]);
                builderContext.append("</a>");

              }
            }});

          }
        }, false);
      }

      // Returns the whole board; boardMessage stays null when the swimlane matches the query.
      res = getBoard(q, boardMessage);
    } else {
      // An empty parentIssueId gives a null parent, which getLocalId turns into -1 below.
      Entity parent = getEntity(parentIssueId);
      Entity parentIssue = null;
      // parentIssue is assigned inside the condition, only when the parent is a non-null Issue; a
      // parent that is a swimlane falls to the else branch.
      if (!(EntityOperations.equals(parent, null)) && (DnqUtils._instanceOf(parent, "Issue") && !((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(sprint, "agile"), "Agile")).isSwimlane(parentIssue = DnqUtils.cast(parent, "Issue"), AssociationSemantics.getToOne(sprint, "agile")))) {
        // Under a non-swimlane parent the new issue becomes a subtask, and the response then
        // renders the parent task instead of the new issue.
        IssueExt.addSubtask(parentIssue, issue);
        issue = parentIssue;
      } else {
        ((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).addIssue(issue, getLocalId(parent), sprint);
        ((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).move(issue, getLocalId(parent), ((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).getInitialColumn(sprint), null, sprint);
      }
      // checkForIsOnBoard and isNew are both true, so getTask adds the created task doesn't match
      // notice when the issue falls outside the sprint.
      res = getTask(issue, true, true);
    }

    return res;
  }

  // Applies a command to one issue, records it in the user's recent commands, and returns either
  // the board or an empty 200.
  @POST
  @Path("/{issue}/execute")
  public Response post_IssueExecute(@Transformer("issueById") @PathParam("issue") Entity issue, @QueryParam("command") String command, @QueryParam("comment") String comment, @QueryParam("group") String group, @QueryParam("disableNotifications") boolean disableNotifications, @QueryParam("q") String q, @QueryParam("returnBoard") boolean returnBoard) {

    IsLoggedInSecurityConstraint.check();
    IsIssueAccessibleSecurityConstraint.check(issue, Operation.UPDATE);


    // The disableNotifications flag is passed through; the command is recorded in
    // RecentCommandsCache right after it is applied.
    RestUtil.applyCommandUnsecured(issue, command, comment, group, disableNotifications);
    RecentCommandsCache.get(CurrentUserResidence.getResident()).commandExecuted(CurrentUserResidence.getResident(), command);

    // returnBoard picks a full board for query q; otherwise the body is empty.
    return (returnBoard ? getBoard(q) : Response.ok().build());
  }

  // Batch form of post_IssueExecute for a list of issues given in issueIds.
  @POST
  @Path("/execute")
  public Response post_Execute(@QueryParam("issueIds") String issueIds, @QueryParam("command") String command, @QueryParam("comment") String comment, @QueryParam("group") String group, @QueryParam("disableNotifications") boolean disableNotifications, @QueryParam("q") String q, @QueryParam("returnBoard") boolean returnBoard) {

    IsLoggedInSecurityConstraint.check();

    // CommandRestUtil.toIssues turns the issueIds string into issue entities.
    Iterable<Entity> issues = CommandRestUtil.toIssues(issueIds);
    // Every issue is checked before the command runs, so a rejection on any one of them comes
    // before any issue is changed.
    for (Entity issue : issues) {
      IsIssueAccessibleSecurityConstraint.check(issue, Operation.UPDATE);
    }
    RestUtil.applyCommandUnsecured(issues, command, comment, group, disableNotifications);
    RecentCommandsCache.get(CurrentUserResidence.getResident()).commandExecuted(CurrentUserResidence.getResident(), command);

    return (returnBoard ? getBoard(q) : Response.ok().build());
  }

  // Moves a task on the board to the column and position in the posted IssueSprintPosition.
  @POST
  @Path("/issue/{issue}")
  public Response post_IssueIssue(@Transformer("issueById") @PathParam("issue") Entity issue, IssueSprintPosition position) {

    IsLoggedInSecurityConstraint.check();
    IsIssueAccessibleSecurityConstraint.check(issue, Operation.UPDATE);


    // Resolving the target column first makes an unknown column fail with not-found before
    // anything moves; the column is also needed for the error response below.
    Entity field = getColumnForIssue(issue, position.getState());

    try {
      moveIssue(issue, position);

      // A task coming from the backlog is checked against the sprint's query; isNew false selects
      // the selected task wording.
      return getTask(issue, position.getFromBacklog(), false);
    } catch (FieldRequiredException e) {
      // Reverting the session discards any partial changes from the failed move before answering
      // 412.
      DnqUtils.getCurrentTransientSession().revert();
      // The bean pairs the exception with a command string from getMoveCommand that can reproduce
      // the move.
      return Response.status(Response.Status.PRECONDITION_FAILED).entity(new FieldRequiredErrorBean(e, getMoveCommand(issue, position, field))).build();
    }

  }

  // Reorders a swimlane so it follows prevSwimlaneId; an empty prevSwimlaneId becomes -1 through
  // getLocalId.
  @POST
  @Path("/swimlane/{swimlane}")
  public Response post_SwimlaneSwimlane(@Transformer("entityById") @PathParam("swimlane") Entity swimlane, @QueryParam("prevSwimlaneId") String prevSwimlaneId, @QueryParam("q") String q) {

    IsLoggedInSecurityConstraint.check();
    // Access here is decided by the sprint's own swimlane rule for UPDATE, and a denial throws
    // ForbiddenException.
    if (!((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).isSwimlaneAccessible(swimlane, Operation.UPDATE, sprint)) {
      throw new ForbiddenException();
    }

    Entity prevSwimlane = getEntity(prevSwimlaneId);
    ((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).moveSwimlane(getLocalId(swimlane), getLocalId(prevSwimlane), sprint);
    DnqUtils.getCurrentTransientSession().flush();

    return Response.ok().build();
  }

  // Pulls an issue from the backlog into the sprint as a swimlane placed after prevSwimlaneId,
  // then returns the board.
  @POST
  @Path("/swimlaneFromBacklog/{swimlane}")
  public Response post_SwimlaneFromBacklogSwimlane(@Transformer("issueById") @PathParam("swimlane") Entity swimlane, @QueryParam("prevSwimlaneId") String prevSwimlaneId, @QueryParam("q") String q) {

    IsLoggedInSecurityConstraint.check();
    IsIssueAccessibleSecurityConstraint.check(swimlane, Operation.UPDATE);


    // Reads the issue's value for the board's state field; the state prototype comes from the
    // agile board.
    Entity column = DnqUtils.cast(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(AssociationSemantics.getToOne(sprint, "agile"), "statePrototype"), "CustomFieldPrototype")).getValue(swimlane, AssociationSemantics.getToOne(AssociationSemantics.getToOne(sprint, "agile"), "statePrototype")), "Field");
    // Called only for its check: it throws not-found when the issue's state value has no column on
    // this board, and the returned column is not used.
    getColumnForIssue(swimlane, getFieldName(column));
    ((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).checkColumnsWriteAccess(swimlane, sprint);
    // The checks run before setMyVersion changes anything, so a failed check leaves the issue's
    // version as it was.
    AgileImpl.assertCanMoveToSprint(swimlane, AssociationSemantics.getToOne(AssociationSemantics.getToOne(sprint, "agile"), "versionPrototype"), (String) PrimitiveAssociationSemantics.get(sprint, "versionName", String.class, null));
    ((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).checkVersionsWriteAccess(swimlane, sprint);
    ((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).setMyVersion(swimlane, sprint);

    Entity prevSwimlane = getEntity(prevSwimlaneId);
    ((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).moveSwimlane(IssueExt.getLocalId(swimlane), getLocalId(prevSwimlane), sprint);
    // With a non-empty board query, the swimlane and each of its subtasks go through
    // IssueExt.makeSatisfyQuery.
    if (isNotEmptyQuery((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(sprint, "agile"), "query", String.class, null))) {
      IssueExt.forItAndAllSubtasks(swimlane, new _FunctionTypes._void_P1_E0<Entity>() {
        public void invoke(Entity issue) {

          IssueExt.makeSatisfyQuery(issue, AssociationSemantics.getToOne(sprint, "agile"));

        }
      });
    }

    // The flush comes before the query match test and the board render.
    DnqUtils.getCurrentTransientSession().flush();

    String boardMessage = null;
    // Same notice as in post, with a different message key, when the swimlane is still outside the
    // board query.
    if (!assertIssueMatchesBoardQuery(swimlane)) {
      final String issueId = ((IssueImpl) DnqUtils.getPersistentClassInstance(swimlane, "Issue")).getId(swimlane);
      boardMessage = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {

          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("VersionSprint.Selected_swimlane_was_added_to_the_sprint_but_it_s_not_shown_because_it_doesn_t_match_your_board_s_query_{0}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {

              builderContext.append("<a style=\"cursor: pointer\" onclick=\"sprint.board.editIssue('");
              builderContext.append(JsStringUtil.stringLiteral(issueId));
              builderContext.append("');\">");
              ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("VersionSprint.Edit_swimlane2", builderContext, new Object[0]);
              builderContext.append("</a>");
            }
          }});

        }
      }, false);
    }

    // boardMessage is null when the swimlane matches or the board has no query.
    return getBoard(q, boardMessage);
  }

  // Records for the current user whether a swimlane is collapsed, keyed by the swimlane entity's
  // local id.
  @POST
  @Path("/swimlane/{swimlane}/expand")
  public Response post_SwimlaneSwimlaneExpand(@Transformer("entityById") @PathParam("swimlane") Entity swimlane, @QueryParam("expand") boolean expand) {

    IsLoggedInSecurityConstraint.check();
    // expand=true removes the swimlane from the user's hidden set; false adds it.
    if (expand)
      ((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).removeHiddenSwimlane(CurrentUserResidence.getResident(), swimlane.getId().getLocalId(), sprint);
    else
      ((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).addHiddenSwimlane(CurrentUserResidence.getResident(), swimlane.getId().getLocalId(), sprint);
    DnqUtils.getCurrentTransientSession().flush();

    return Response.ok().build();
  }

  // Updates the current user's collapsed swimlanes in bulk from two comma-separated id lists.
  @POST
  @Path("/changeSwimlanesCollapsedState")
  public Response post_ChangeSwimlanesCollapsedState(@QueryParam("collapsedSwimlanes") String collapsedSwimlanes, @QueryParam("expandedSwimlanes") String expandedSwimlanes) {

    IsLoggedInSecurityConstraint.check();
    CurrentUserResidence.getResident();
    // filter empty ids and select local ids

    Iterable<String> expandedSwimlanesSeq = Sequence.fromIterable(Sequence.<String>fromArray(expandedSwimlanes.split(","))).where(new IWhereFilter<String>() {
      public boolean accept(String it) {
        return it != null && it.length() > 0;
      }
    });
    // Only one list is applied: if any expanded ids are present, the collapsed list is ignored and
    // the update passes an empty collapsed list.
    if (Sequence.fromIterable(expandedSwimlanesSeq).isEmpty()) {
      Iterable<String> collapsedSwimlanesSeq = Sequence.fromIterable(Sequence.<String>fromArray(collapsedSwimlanes.split(","))).where(new IWhereFilter<String>() {
        public boolean accept(String it) {
          return it != null && it.length() > 0;
        }
      });
      ((UserSwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(UserSwimlaneSettingsImpl.getOrCreate(CurrentUserResidence.getResident(), sprint), "UserSwimlaneSettings")).updateHiddenSwimlanes(Sequence.fromIterable(Collections.<Long>emptyList()), toLocalIds(collapsedSwimlanesSeq), UserSwimlaneSettingsImpl.getOrCreate(CurrentUserResidence.getResident(), sprint));
    } else {
      ((UserSwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(UserSwimlaneSettingsImpl.getOrCreate(CurrentUserResidence.getResident(), sprint), "UserSwimlaneSettings")).updateHiddenSwimlanes(toLocalIds(expandedSwimlanesSeq), Sequence.fromIterable(Collections.<Long>emptyList()), UserSwimlaneSettingsImpl.getOrCreate(CurrentUserResidence.getResident(), sprint));
    }

    // The response is an empty 200 after either update.
    return Response.ok().build();
  }

  // Despite the DELETE on the issue path, this removes one tag from the issue; the issue itself
  // stays.
  @DELETE
  @Path("/{issue}")
  public Response delete_Issue(@Transformer("issueById") @PathParam("issue") Entity issue, @QueryParam("tagId") String tagId) {

    IsLoggedInSecurityConstraint.check();
    IsIssueAccessibleSecurityConstraint.check(issue, Operation.UPDATE);


    // The tag id goes through getEntity and is cast to IssueTag.
    Entity tag = DnqUtils.cast(getEntity(tagId), "IssueTag");
    // The many-to-many link is removed through both of its ends, tags on the issue and issues on
    // the tag.
    UndirectedAssociationSemantics.removeManyToMany(issue, "tags", "issues", tag);

    return Response.ok().build();
  }

  // Builds a Board for the query and renders the board fragment, optionally with an HTML notice.
  private Response getBoard(String query, String errorMessage) {
    Board board = new Board(sprint, query);
    return BoardTemplate.build(BoardTemplate.BoardBuilder.create().board(board).errorMessage(errorMessage)).exludeDependencies(SprintTemplate.class).render();
  }

  // Same as the two-argument form with no notice.
  private Response getBoard(String query) {
    return getBoard(query, null);
  }

  // Resolves an issue by its readable id; empty or null input gives null, and an id with no match
  // throws RESTNotFoundException.
  private Entity getIssue(String issueId) {
    Entity issue = null;
    if (issueId != null && issueId.length() > 0) {
      issue = IssueImpl.fromId(issueId);
      if (EntityOperations.equals(issue, null)) {
        throw new RESTNotFoundException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("VersionSprint.Issue", new Object[]{issueId}));
      }
    }
    return issue;
  }

  // Finds the board column that holds the named state for this issue, or throws a not-found error
  // explaining why there is none.
  @NotNull
  private Entity getColumnForIssue(Entity issue, String columnName) {
    Entity column = AgileExt.getColumnForIssue(AssociationSemantics.getToOne(sprint, "agile"), issue, columnName);
    if (EntityOperations.equals(column, null)) {
      // First case: the issue's project lacks the board's state field entirely, so the message
      // names the field and the project.
      if (EntityOperations.equals(((ProjectImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(issue, "project"), "Project")).getProjectCustomField(AssociationSemantics.getToOne(AssociationSemantics.getToOne(sprint, "agile"), "statePrototype"), AssociationSemantics.getToOne(issue, "project")), null)) {
        throw new RESTNotFoundException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("VersionSprint.There_is_no_{0}_field_in_the_{1}_project", new Object[]{((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(AssociationSemantics.getToOne(sprint, "agile"), "statePrototype"), "AbstractCustomFieldPrototype")).getNamePresentation(AssociationSemantics.getToOne(AssociationSemantics.getToOne(sprint, "agile"), "statePrototype")), PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "project"), "name", String.class, IssueFolderImpl.getNullName())}));
      }
      // Second case: the field exists but no column holds the state, so the first AgileColumn
      // named columnName supplies the column text for the message.
      Entity agileColumn = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(AssociationSemantics.getToOne(sprint, "agile"), "columnSettings"), "AgileColumn", new PropertyEqual("name", columnName)));
      throw new RESTNotFoundException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("VersionSprint.Project_{0}_has_no_column_{1}", new Object[]{PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "project"), "name", String.class, IssueFolderImpl.getNullName()), ((AgileColumnImpl) DnqUtils.getPersistentClassInstance(agileColumn, "AgileColumn")).getPresentation(agileColumn), ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(AssociationSemantics.getToOne(sprint, "agile"), "statePrototype"), "AbstractCustomFieldPrototype")).getNamePresentation(AssociationSemantics.getToOne(AssociationSemantics.getToOne(sprint, "agile"), "statePrototype"))}));
    }
    // Enforces the @NotNull return contract at runtime.
    if (column == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "jetbrains/youtrack/agile/sprint/rest/VersionSprintSubresource", "getColumnForIssue"));
    }
    return column;
  }

  // Places an issue under a parent row and after a previous issue in the target column, validating
  // first when it comes from the backlog.
  private void moveIssue(Entity issue, IssueSprintPosition position) {
    String id = position.getFeature();
    // An empty feature id means no parent row and gives rowId -1.
    long rowId = getLocalId(getEntity(id));

    if (log.isTraceEnabled()) {
      log.trace(String.format("Sprint %s. Move issue %s to superissue %s, column %s with index %s", ((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).getSprintId(sprint), ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue), rowId, position.getState(), position.getPrev()));
    }

    // Only backlog issues need the column and version checks and the version assignment; issues
    // already in the sprint go straight to move.
    if (position.getFromBacklog()) {
      ((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).checkColumnsWriteAccess(issue, sprint);
      // assertCanMoveToSprint runs only when checkVersionFieldExistance returns false for this
      // issue.
      if (!((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).checkVersionFieldExistance(issue, sprint)) {
        AgileImpl.assertCanMoveToSprint(issue, AssociationSemantics.getToOne(AssociationSemantics.getToOne(sprint, "agile"), "versionPrototype"), (String) PrimitiveAssociationSemantics.get(sprint, "versionName", String.class, null));
      }
      ((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).checkVersionsWriteAccess(issue, sprint);
      ((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).setMyVersion(issue, sprint);
      IssueExt.makeSatisfyQuery(issue, AssociationSemantics.getToOne(sprint, "agile"));
    }
    ((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).move(issue, rowId, ((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(sprint, "agile"), "Agile")).getOrCreateColumn(position.getState(), AssociationSemantics.getToOne(sprint, "agile")), IssueImpl.fromId(position.getPrev()), sprint);

    // The flush is inside moveIssue, so whatever it throws surfaces inside the caller's try block,
    // where FieldRequiredException is handled.
    DnqUtils.getCurrentTransientSession().flush();
  }

  // Builds the command text that would perform the same move, for the field-required error
  // response.
  private String getMoveCommand(Entity issue, IssueSprintPosition position, Entity field) {
    Entity prototype = AssociationSemantics.getToOne(AssociationSemantics.getToOne(sprint, "agile"), "statePrototype");
    StateMachine stateMachine = WorkflowRuleImpl.getStateMachine(AssociationSemantics.getToOne(issue, "project"), prototype);
    String columnFieldName = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getNamePresentation(prototype);
    // With a workflow state machine for the project and state field, the name of the event
    // matching the target column is returned; otherwise the field name and state are joined, so
    // field Stage and state Done give Stage Done.
    if (stateMachine != null) {
      return IssueExt.getMatchingEvent(issue, stateMachine, field).getName();
    }
    return columnFieldName + " " + position.getState();
  }

  // Renders one task with its subtasks at the user's detail level, with a notice when the issue
  // does not match the sprint.
  private Response getTask(Entity issue, boolean checkForIsOnBoard, final boolean isNew) {

    Entity agileUserProfile = AgileUserProfileImpl.getAgileUserProfile(CurrentUserResidence.getResident());
    // The stored detail level is unboxed to int and used both to build the Task and to render it.
    int detailLevel = (Integer) PrimitiveAssociationSemantics.get(agileUserProfile, "detailLevel", Integer.class, null);

    String errorMessage = null;
    // The match test runs only when checkForIsOnBoard is set; isNew then picks between the created
    // task and selected task messages.
    if (checkForIsOnBoard && !((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).issueMatchesSprint(issue, sprint)) {
      final String issueId = ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue);
      if (isNew) {
        errorMessage = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {

            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("VersionSprint.Created_task_doesn_t_match_your_board_s_query_{edit_task}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext builderContext) {

                builderContext.append("<a style=\"cursor: pointer\" onclick=\"sprint.board.editIssue('");
                builderContext.append(JsStringUtil.stringLiteral(issueId));
                builderContext.append("');\">");
                ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("VersionSprint.Edit_task1", builderContext, new Object[0]);
                builderContext.append("</a>");

              }
            }});

          }
        }, false);
      } else {
        errorMessage = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {

            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("VersionSprint.Selected_task_doesn_t_match_your_board_s_query_{Edit_task}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext builderContext) {

                builderContext.append("<a style=\"cursor: pointer\" onclick=\"sprint.board.editIssue('");
                builderContext.append(JsStringUtil.stringLiteral(issueId));
                builderContext.append("');\">");
                ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("VersionSprint.Edit_task2", builderContext, new Object[0]);
                builderContext.append("</a>");

              }
            }});

          }
        }, false);
      }
    }

    // The task is built against the sprint's agile board, so subtasks and fields follow that
    // board's configuration.
    return TaskTemplate.build(TaskTemplate.TaskBuilder.create().task(Task.createTaskWithSubtasks(AssociationSemantics.getToOne(sprint, "agile"), issue, detailLevel)).detailLevel(detailLevel).errorMessage(errorMessage)).exludeDependencies(SprintTemplate.class).render();
  }

  // Turns an entity id string into an Entity through the typeConvertManager bean; null or empty
  // input gives null without a lookup.
  private Entity getEntity(String id) {
    return (id == null || id.length() == 0 ? null : (Entity) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(id, Entity.class.getName()));
  }

  // Maps a null entity to -1, the value used throughout this class for no parent, no previous
  // swimlane or an unresolved id.
  private long getLocalId(@Nullable Entity entity) {
    return (EntityOperations.equals(entity, null) ? -1L : entity.getId().getLocalId());
  }

  // Converts string entity ids to local ids; an id that yields no entity maps to -1 and is
  // filtered out, so a,b with b unresolved gives only a's local id.
  Iterable<Long> toLocalIds(Iterable<String> entityIds) {
    return Sequence.fromIterable(entityIds).select(new ISelector<String, Long>() {
      public Long select(String entityId) {
        return getLocalId(getEntity(entityId));
      }
    }).where(new IWhereFilter<Long>() {
      public boolean accept(Long localId) {
        return localId != -1;
      }
    });
  }

  // Returns true when the board has no query; otherwise it parses the query with a fresh Context
  // and evaluates it for the current user.
  boolean assertIssueMatchesBoardQuery(Entity issue) {
    if (VersionSprintSubresource.isNotEmptyBoardQuery((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(sprint, "agile"), "query", String.class, null))) {
      Context ctx = new Context();
      ParseResult parseResult = ((Parser) ServiceLocator.getBean("parser")).parse(null, (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(sprint, "agile"), "query", String.class, null), ctx);
      ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue);
      if (!parseResult.matchesIssue(issue, ctx, CurrentUserResidence.getResident())) {
        return false;
      }
    }
    return true;
  }

  // Null stays null; any other attribute value is converted with toString.
  private static String toStringOrNull(Object value) {
    if (null != value) {
      return value.toString();
    }
    return null;
  }

  // Returns the field's name, or null when there is no field, for example when the issue has no
  // state value.
  private static String getFieldName(Entity field) {
    if (!(EntityOperations.equals(null, field))) {
      return (String) PrimitiveAssociationSemantics.get(field, "name", String.class, null);
    }
    return null;
  }

  // True only for a non-null, non-empty string; a query of spaces still counts as non-empty.
  public static boolean isNotEmptyQuery(String query) {
    return query != null && query.length() > 0;
  }

  // Same test as isNotEmptyQuery; assertIssueMatchesBoardQuery uses this one.
  public static boolean isNotEmptyBoardQuery(String query) {
    return query != null && query.length() > 0;
  }
}
