/*
 * Static helpers behind REST handlers that search, count, create and change issues, apply text
 * commands to them, and move attachments between uploads, Base64 payloads and stored entities.
 * Searches parse a filter against one project, keep only issues the current user may see, then
 * sort and page the result. Issue creation checks project permissions before setting any fields.
 * Commands are parsed, extended with an optional comment, rejected as a whole if any part fails to
 * parse, then executed and flushed. The only shared state is the log; everything else comes from
 * the current user and beans fetched from the ServiceLocator on each call.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

import jetbrains.charisma.event.EventMarker;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.Base64Attach;
import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.service.IssueAssigneeService;
import jetbrains.charisma.service.IssueBuildService;
import jetbrains.charisma.service.IssuePriorityService;
import jetbrains.charisma.service.IssueStateService;
import jetbrains.charisma.service.IssueSubsystemService;
import jetbrains.charisma.service.IssueTypeService;
import jetbrains.charisma.service.IssueVersionsService;
import jetbrains.charisma.smartadmin.rest.ResponseUtil;
import jetbrains.charisma.smartui.commands.AddCommentCommandExecutor;
import jetbrains.charisma.smartui.commands.CommandUtil;
import jetbrains.charisma.smartui.commands.CommentCell;
import jetbrains.charisma.smartui.commands.ICommand;
import jetbrains.charisma.smartui.commands.ICommandList;
import jetbrains.charisma.smartui.commands.OneCellCommand;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.issueCommon.IssueHierarchyNode;
import jetbrains.charisma.smartui.parser.search.ParseResult;
import jetbrains.charisma.smartui.parser.search.Parser;
import jetbrains.charisma.smartui.parser.search.RequestBuilder;
import jetbrains.charisma.smartui.parser.search.SortPropertiesUtil;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.PropertyRange;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.runtime.BadRequestException;
import jetbrains.mps.webr.rpc.rest.runtime.ForbiddenException;
import jetbrains.mps.webr.runtime.requestProcessor.FileUploadRequestProcessor;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.files.PersistentFileImpl;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeImpl;

import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTimeFieldType;

import webr.framework.url.UrlUtil;

/**
 * Holds only static members; the private constructor below keeps it from being instantiated.
 */
public class RestUtil {
  /**
   * Used only to warn when createIssue is given a build that fails validation.
   */
  protected static Log log = LogFactory.getLog(RestUtil.class);

  private RestUtil() {
  }

  /**
   * Callers append their own context to this prefix, such as the project name in
   * assertCanCreateIssue.
   */
  public static String createSecurityErrorMessage(Permission permission) {
    return "You do not have permissions to " + permission.getVisibleName();
  }

  /**
   * Builds the tree from every Issue entity, filtered through a FilterData for the current user
   * and capped by max.
   */
  public static IssueHierarchyNode getFilteredIssuesHierarchy(String filter, Integer after, Integer max, Long updatedAfter) {
    // `after` and `updatedAfter` are ignored
    final FilterData data = new FilterData(null, filter, CurrentUserResidence.getResident(), max);
    return IssueHierarchyNode.buildHierarchy(QueryOperations.queryGetAll("Issue"), data);
  }

  /**
   * Null or missing paging arguments fall back to defaults, so only project and filter affect
   * which issues match.
   */
  public static Iterable<Entity> getFilteredIssues(Entity project, String filter, Integer after, Integer max, Long updatedAfter) {
    // A null filter becomes the empty query, which the parser receives instead of null.
    if (filter == null) {
      filter = "";
    }

    final Context context = new Context();
    // The parse is scoped to the single given project; the same Context is passed on to
    // RequestBuilder and the sorter so they see the parser's state.
    final ParseResult parseResult = ((Parser) ServiceLocator.getBean("parser")).parse(QueryOperations.singleton(project), filter, context);
    Iterable<Entity> result = new RequestBuilder(parseResult, context).issues();
    if (updatedAfter != null) {
      // The lower bound is the next value above updatedAfter, so issues updated exactly at that
      // time are excluded.
      result = QueryOperations.query(result, "Issue", new PropertyRange("updated", PrimitiveAssociationSemantics.nextGreater(updatedAfter, Long.class), PrimitiveAssociationSemantics.positiveInfinity(Long.class)));
    }
    // Permissions are applied before sorting and paging, so skip and take count only issues the
    // current user can see.
    result = DnqUtils.<UserImpl>getPersistentClassInstance(CurrentUserResidence.getResident(), "User").applyPermissions(result, CurrentUserResidence.getResident());
    // Sorting happens only when the query names an explicit sort; otherwise the order from
    // RequestBuilder is kept.
    if (SortPropertiesUtil.hasExplicitSort(parseResult.getAST(), project, false)) {
      result = SortPropertiesUtil.sort(result, parseResult.getAST(), context);
    }
    // A negative after is treated as no offset; after = 0 skips nothing.
    if (after != null && after > -1) {
      result = QueryOperations.skip(result, after);
    }
    // Page size defaults to 10, is raised to at least 1, and is capped by the application's
    // maxExportItems. With maxExportItems = 100: max null gives 10, max 0 gives 1, and max 500
    // gives 100.
    max = Math.min(max == null ? 10 : Math.max(1, max), (Integer) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("applicationMetaData"), "maxExportItems", Integer.class, null));
    result = QueryOperations.take(result, max);
    return result;
  }

  /**
   * Counts issues that match the filter and that the current user may see; unlike
   * getFilteredIssues it does no sorting, skipping or taking.
   */
  public static int getFilteredCount(Entity project, String filter, Boolean rough, Boolean sync) {
    if (filter == null) {
      filter = "";
    }

    final Context context = new Context();
    final ParseResult parseResult = ((Parser) ServiceLocator.getBean("parser")).parse(QueryOperations.singleton(project), filter, context);
    Iterable<Entity> result = new RequestBuilder(parseResult, context).issues();
    result = DnqUtils.<UserImpl>getPersistentClassInstance(CurrentUserResidence.getResident(), "User").applyPermissions(result, CurrentUserResidence.getResident());

    // Defaults: sync false and rough true, so a call with both null returns roughCount.
    sync = sync != null ? sync : false;
    rough = rough != null ? rough : true;

    // sync selects the size calls and otherwise the count calls, and rough selects the rough
    // variant of each pair.
    if (sync) {
      if (rough) {
        return QueryOperations.roughSize(result);
      } else {
        return QueryOperations.getSize(result);
      }
    } else {
      if (rough) {
        return QueryOperations.roughCount(result);
      } else {
        return QueryOperations.count(result);
      }
    }
  }

  /**
   * Only attachments that pass IssueAttachmentImpl.applyPermissions are listed, each paired with
   * its file URL and stored name.
   */
  public static List<FileUrl> getAttachmentFiles(Entity issue) {
    return ListSequence.<FileUrl>fromListWithValues(new ArrayList<FileUrl>(), Sequence.fromIterable(IssueAttachmentImpl.applyPermissions(DnqUtils.<IssueImpl>getPersistentClassInstance(issue, "Issue").getAttachments(issue))).<FileUrl>select(new ISelector<Entity, FileUrl>() {
      public FileUrl select(Entity it) {
        return new FileUrl(UrlUtil.getPersistentFileUrl(it, null, null, false, false), PrimitiveAssociationSemantics.<Entity, String>get(it, "name", String.class, null));
      }
    }));
  }

  /**
   * Creates an issue with only summary and description once the current user holds CREATE_ISSUE in
   * the named project.
   */
  public static Entity createIssue(String project, String summary, String description) {
    Entity projectEntity = ProjectImpl.findProject(project);
    assertCanCreateIssue(projectEntity, project);
    return doCreateIssue(projectEntity, summary, description);
  }

  /**
   * The issue is built for the current user; the description goes through the blob setter that
   * fixes newlines.
   */
  private static Entity doCreateIssue(final Entity project, String summary, String description) {
    final Entity issue = IssueImpl.constructor(CurrentUserResidence.getResident(), project);
    PrimitiveAssociationSemantics.set(issue, "summary", summary, String.class);
    PrimitiveAssociationSemantics.setBlobWithFixedNewlines(issue, "description", description);
    return issue;
  }

  /**
   * A project that does not exist fails the same permission check, so the message covers both
   * cases.
   */
  private static void assertCanCreateIssue(Entity projectEntity, String projectName) throws ForbiddenException {
    if (!DnqUtils.<UserImpl>getPersistentClassInstance(CurrentUserResidence.getResident(), "User").hasPermission(Permission.CREATE_ISSUE, projectEntity, CurrentUserResidence.getResident())) {
      throw new ForbiddenException(RestUtil.createSecurityErrorMessage(Permission.CREATE_ISSUE) + ", or project [" + projectName + "] does not exist.");
    }
  }

  /**
   * A null source is returned as null without calling replaceAll.
   */
  public static String removeInvalidXmlChars(String source) {
    if (source == null) {
      return null;
    }
    final String pattern = "";
    return source.replaceAll(pattern, "");
  }

  /**
   * Each optional field is applied only when given and non-blank after trimming; the untrimmed
   * string is what the service receives.
   */
  public static Entity createIssue(String project, String assignee, String summary, final String description, String priority, String type, String subsystem, String state, String affectsVersion, String fixedVersions, Iterable<DiskFileItem> attachments, String fixedInBuild, String permittedGroup) {
    final Entity projectEntity = ProjectImpl.findProject(project);
    assertCanCreateIssue(projectEntity, project);

    // The attachment permission is checked against the files uploaded in the current request,
    // before the issue is created.
    if (Sequence.fromIterable(FileUploadRequestProcessor.getFileItems()).isNotEmpty() && !DnqUtils.<UserImpl>getPersistentClassInstance(CurrentUserResidence.getResident(), "User").hasPermission(Permission.CREATE_ATTACHMENT_ISSUE, projectEntity, CurrentUserResidence.getResident())) {
      throw new ForbiddenException(RestUtil.createSecurityErrorMessage(Permission.CREATE_ATTACHMENT_ISSUE));
    }

    final Entity issue = doCreateIssue(projectEntity, summary, description);


    if (assignee != null) {
      IssueAssigneeService.setAssignee(issue, UserImpl.findUser(assignee));
    }
    // The trimmed value is checked for emptiness, so "  " leaves the priority unset; the same
    // pattern repeats for type, subsystem, state and both version lists.
    if (priority != null && isNotEmptyPriority(priority != null ? priority.trim() : null)) {
      IssuePriorityService.setPriorityFromValueString(issue, priority);
    }
    if (type != null && isNotEmptyType(type != null ? type.trim() : null)) {
      IssueTypeService.setType(issue, type, false);
    }
    if (subsystem != null && isNotEmptySubsystem(subsystem != null ? subsystem.trim() : null)) {
      IssueSubsystemService.setSubsystem(issue, subsystem, false);
    }
    if (state != null && isNotEmptyState(state != null ? state.trim() : null)) {
      IssueStateService.setState(issue, state, false);
    }
    if (affectsVersion != null && isNotEmptyAffectsVersion(affectsVersion != null ? affectsVersion.trim() : null)) {
      // Version names are looked up among the project's existing versions; names with no match are
      // dropped instead of failing.
      IssueVersionsService.setAffectedVersions(issue, parseVersion(IssueVersionsService.getAffectedVersions(projectEntity), affectsVersion));
    }
    if (fixedVersions != null && isNotEmptyFixedVersions(fixedVersions != null ? fixedVersions.trim() : null)) {
      IssueVersionsService.setFixedVersions(issue, parseVersion(IssueVersionsService.getFixedVersions(projectEntity), fixedVersions));
    }
    // Unlike the fields above, fixedInBuild is not trimmed, so a value of only spaces still
    // reaches the build service.
    if (fixedInBuild != null && fixedInBuild != null && fixedInBuild.length() > 0) {
      try {
        IssueBuildService.setFixedInBuild(issue, fixedInBuild, IssueBuildService.isFixedInBuildBundleAccessible(projectEntity));
      } catch (ConstraintsValidationException e) {
        if (log.isWarnEnabled()) {
          log.warn("Tried to set unknown build " + fixedInBuild);
        }
      }

    }
    // Each uploaded file becomes a new attachment entity added to the issue.
    Sequence.fromIterable(attachments).visitAll(new IVisitor<DiskFileItem>() {
      public void visit(DiskFileItem it) {
        DnqUtils.<IssueImpl>getPersistentClassInstance(issue, "Issue").addAttachment(IssueAttachmentImpl.constructor(it), issue);
      }
    });
    // getUserGroup returns null for an empty name or the all-users group, so in those cases null
    // is passed as the group.
    UndirectedAssociationSemantics.setManyToOne(getUserGroup(permittedGroup, "permitted group"), "securedIssues", "permittedGroup", issue);

    return issue;
  }

  /**
   * Splits on commas, trims each name, and keeps the first existing version with that exact name.
   * For "1.0, 2.0,x" with versions 1.0 and 2.0 present, the result is [1.0, 2.0]. A name repeated
   * in the input appears twice, and versions must not be null.
   */
  public static List<Object> parseVersion(Iterable<Entity> existingVersions, String versions) {
    String[] splitedVersions = versions.split(",");
    List<Object> result = ListSequence.fromList(new ArrayList<Object>());

    for (String versionName : splitedVersions) {
      Entity versionWithSameName = QueryOperations.getFirst(QueryOperations.query(existingVersions, "Field", new PropertyEqual("name", versionName.trim())));
      if (!(EntityOperations.equals(versionWithSameName, null))) {
        ListSequence.fromList(result).addElement(versionWithSameName);
      }
    }
    return result;
  }

  /**
   * A null or empty name gives null without any lookup.
   */
  public static Entity getUserGroup(String groupName, String groupParameterName) {
    if (groupName != null && groupName.length() > 0) {
      Entity group = UserGroupImpl.findUserGroup(groupName);
      // The lookup result is passed to ResponseUtil.isRequired with the caller's parameter name
      // before the group's flag is read.
      ResponseUtil.isRequired(groupParameterName, group);
      // The all-users group is mapped to null, so callers treat it the same as having no
      // restriction.
      if (!(Boolean) PrimitiveAssociationSemantics.get(group, "allUsersGroup", Boolean.class, null)) {
        return group;
      }
    }
    return null;
  }

  /**
   * Wraps the single issue in a one-element sequence so both overloads share one path.
   */
  public static void applyCommandUnsecured(Entity issue, String command, String comment, String groupName, boolean disableNotifications) {
    applyCommandUnsecured(QueryOperations.singleton(issue), command, comment, groupName, disableNotifications);
  }

  /**
   * Performs no permission check of its own; it runs under whatever principal is current, which is
   * how applyCommandRunAs switches users.
   */
  public static void applyCommandUnsecured(Iterable<Entity> issues, String command, String comment, String groupName, boolean disableNotifications) {
    Context context = new Context();
    context.setSelectedIssues(issues);

    if (command == null || command.length() == 0) {
      // an empty command is parsed as a single blank
      command = " ";
    }
    ICommandList commandList = CommandUtil.parse(command, context);
    // A non-blank comment is added as one more command unless the list deletes the issue; the
    // comment text itself is passed untrimmed.
    if (isNotEmptyComment(comment != null ? comment.trim() : null) && !(CommandUtil.isCommandListWithDeleteIssue(commandList))) {
      Entity userGroup = getUserGroup(groupName, "permitted group");
      AddCommentCommandExecutor commentExecutor = new AddCommentCommandExecutor(comment, userGroup);
      commandList.addCommand(new OneCellCommand(commandList, new CommentCell(), commentExecutor));
    }
    StringBuilder errors = new StringBuilder();
    // Every unparsed command is collected and the whole request is rejected before any command
    // runs, so no partial changes are made.
    if (commandList.hasErrors()) {

      for (ICommand cmd : Sequence.fromIterable(commandList.getCommands())) {
        if (cmd.isError()) {
          // Command text is HTML-escaped before it is put in the error message.
          errors.append("Unknown command: " + BaseHtmlStringUtil.html(cmd.getText()) + "\n");
        }
      }

      // Trailing newline and whitespace are stripped, so a single error gives a one-line message.
      throw new BadRequestException(StringUtils.stripEnd(errors.toString(), " \n\r\t"));
    }

    // The marker is added before execution and removed in the finally block, so notifications stay
    // off only for this command list, even when it throws.
    if (disableNotifications) {
      ((EventMarker) ServiceLocator.getBean("silentApplyEventMarker")).add();
    }

    try {
      commandList.execute();
      // Flushing right after execution saves the changes in the current transient session before
      // the marker is removed.
      DnqUtils.getCurrentTransientSession().flush();
    } finally {
      if (disableNotifications) {
        ((EventMarker) ServiceLocator.getBean("silentApplyEventMarker")).remove();
      }
    }
  }

  /**
   * An empty or null runAs runs the command as the current user.
   */
  public static void applyCommandRunAs(final Entity issue, String runAs, String command, String comment, String group, boolean disableNotifications) {
    if (runAs != null && runAs.length() > 0) {
      // Switching users requires UPDATE_PROJECT on the issue's project.
      if (!DnqUtils.<UserImpl>getPersistentClassInstance(CurrentUserResidence.getResident(), "User").hasPermission(Permission.UPDATE_PROJECT, AssociationSemantics.<Entity>getToOne(issue, "project"), CurrentUserResidence.getResident())) {
        throw new ForbiddenException(RestUtil.createSecurityErrorMessage(Permission.ADMIN_APP));
      }
      Entity asUser = UserImpl.findUser(runAs);
      // A login with no matching user is reported through ResponseUtil.assertExist before the
      // principal is changed.
      ResponseUtil.assertExist("No such user", asUser, "User", true);

      // The temporary principal is always unset in finally, so later work on this thread runs as
      // the original user even if the command fails.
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

  /**
   * @return the last attachment, or null if there were no files
   */
  public static Entity attachFile(Entity issue, String name, Iterable<DiskFileItem> files, String group, Long created) {
    // Each uploaded item is turned into a new attachment entity as doAttachFile iterates.
    return doAttachFile(issue, name, Sequence.fromIterable(files).<Entity>select(new ISelector<DiskFileItem, Entity>() {
      public Entity select(DiskFileItem it) {
        return IssueAttachmentImpl.constructor(it);
      }
    }), group, created);
  }

  /**
   * Each file gets its name, group and creation time before it is added to the issue; only the
   * last attachment is kept for the return value.
   */
  public static Entity doAttachFile(final Entity issue, String name, Iterable<Entity> files, String group, Long created) {
    Entity issueAttachment = null;
    for (Entity it : Sequence.fromIterable(files)) {
      issueAttachment = setupAttachmentProperties(it, issue, name, group, created);
      DnqUtils.<IssueImpl>getPersistentClassInstance(issue, "Issue").addAttachment(issueAttachment, issue);
    }
    return issueAttachment;
  }

  /**
   * The entity is changed in place and returned, so callers can chain it into addAttachment.
   */
  public static Entity setupAttachmentProperties(Entity attachment, Entity issue, String name, String group, Long created) {
    if (name != null && name.length() > 0) {
      // The attachment's own extension wins; the extension of the given name is used only when the
      // attachment has none. For name "report.txt" and stored extension "pdf", the result is base
      // "report" with extension "pdf".
      String attachExtension = RestUtil.isNotEmptyExtension((String) PrimitiveAssociationSemantics.get(attachment, "extension", String.class, null)) ? (String) PrimitiveAssociationSemantics.get(attachment, "extension", String.class, null) : FilenameUtils.getExtension(name);
      String nameWithoutExt = FilenameUtils.getBaseName(name);

      // getUniqueAttachmentName derives the final name from the issue, so several files attached
      // under one name can each be named differently.
      DnqUtils.<PersistentFileImpl>getPersistentClassInstance(attachment, "PersistentFile").setName(AttachmentUtil.getUniqueAttachmentName(issue, nameWithoutExt, attachExtension), attachment);
    }
    // The group is always set, so an empty group name or the all-users group clears any existing
    // restriction.
    DirectedAssociationSemantics.setToOne(attachment, "permittedGroup", RestUtil.getUserGroup(group, "group"));
    // created is written only when it is non-null, and otherwise the attachment keeps its existing
    // value.
    if (DateTimeOperations.compare(created, CompareType.NE, null, DateTimeFieldType.millisOfSecond())) {
      PrimitiveAssociationSemantics.set(attachment, "created", created);
    }
    return attachment;
  }

  /**
   * Packs the file content, group name, creation time and name into one Base64 object.
   */
  public static Base64String attachmentToBase64(Entity attachment) {

    Base64Obj result = new Base64Obj();

    result.setValue(Base64Attach.createFromIssueAttachment(attachment).toBase64String());
    // An attachment with no permitted group reports the localized name of the all-users group.
    result.setGroup((String) PrimitiveAssociationSemantics.<String>get(AssociationSemantics.<Entity>getToOne(attachment, "permittedGroup"), "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()));
    // A missing creation time is reported as 0.
    result.setCreated((Long) PrimitiveAssociationSemantics.get(attachment, "created", 0L));
    result.setName((String) PrimitiveAssociationSemantics.get(attachment, "name", String.class, null));

    return new Base64String(result);
  }

  /**
   * Always builds a new attachment, because no existing attachment is passed for replacement.
   */
  public static
  @Nullable
  Entity attachmentFromBase64(Base64String obj, Entity issue) {

    return attachmentFromBase64(obj, issue, null);

  }

  /**
   * When replaceableAttachment is given, its content and fields are updated in place rather than
   * creating another entity.
   */
  public static
  @Nullable
  Entity attachmentFromBase64(Base64String obj, Entity issue, @Nullable Entity replaceableAttachment) {
    final Base64Attach base64Attach = Base64Attach.createFromString(obj.getValue());
    // A value that does not decode leaves the content unchanged; only the metadata of the existing
    // attachment is updated, and null is returned when none was given.
    if (base64Attach == null) {
      if (!EntityOperations.equals(replaceableAttachment, null)) {
        updateAttachmentFields(replaceableAttachment, obj, issue);
      }
      return replaceableAttachment;
    }

    final Entity attachment;
    if (!EntityOperations.equals(replaceableAttachment, null)) {
      attachment = replaceableAttachment;
      DnqUtils.<IssueAttachmentImpl>getPersistentClassInstance(attachment, "IssueAttachment").updateFromBase64(base64Attach, attachment);
    } else {
      attachment = IssueAttachmentImpl.fromBase64(base64Attach);
    }
    updateAttachmentFields(attachment, obj, issue);
    return attachment;
  }

  /**
   * Each field changes only when the payload supplies it, so omitted fields keep their stored
   * values.
   */
  private static Entity updateAttachmentFields(Entity attachment, Base64String obj, Entity issue) {
    if (RestUtil.isNotEmptyName(obj.getName())) {
      // The extension comes from the MIME type with "/" replaced by ".", so "image/png" becomes
      // "image.png" and gives "png". The name's own extension is used only if that comes out
      // empty.
      String extension = FilenameUtils.getExtension(((String) PrimitiveAssociationSemantics.get(attachment, "mimeType", String.class, null)).replaceAll("/", "."));
      if (extension == null || extension.length() == 0) {
        extension = FilenameUtils.getExtension(obj.getName());
      }
      PrimitiveAssociationSemantics.set(attachment, "name", AttachmentUtil.getUniqueAttachmentName(issue, FilenameUtils.getBaseName(obj.getName()), extension), String.class);
    }

    // Unlike setupAttachmentProperties, an empty group leaves the current group in place; a named
    // all-users group still clears it through getUserGroup.
    if (RestUtil.isNotEmptyGroup(obj.getGroup())) {
      DirectedAssociationSemantics.setToOne(attachment, "permittedGroup", getUserGroup(obj.getGroup(), "group"));
    }

    // The creation time is copied only when the payload has one.
    if (DateTimeOperations.compare(obj.getCreated(), CompareType.NE, null, DateTimeFieldType.millisOfSecond())) {
      PrimitiveAssociationSemantics.set(attachment, "created", obj.getCreated());
    }
    return attachment;
  }

  /**
   * The value is computed only after the predicate accepts the key, so excluded fields are never
   * evaluated; an included key replaces any earlier value in the map.
   */
  public static void setNameIfNeeded(String projectShortName, _FunctionTypes._return_P0_E0<? extends String> getFieldValue, Map<String, String> simpleFields, _FunctionTypes._return_P1_E0<? extends Boolean, ? super String> shouldIncludeField) {
    if (shouldIncludeField.invoke(projectShortName)) {
      MapSequence.fromMap(simpleFields).put(projectShortName, getFieldValue.invoke());
    }
  }

  /**
   * A non-null attachment gives 201 Created with its file URL as the location and the attachment
   * as the body; null gives 204 No Content.
   */
  public static Response responseOnAttachIssue(Entity issueAttachment) throws RuntimeException {
    Response.ResponseBuilder builder;
    if (!EntityOperations.equals(issueAttachment, null)) {
      try {
        builder = Response.created(new URI(UrlUtil.getPersistentFileUrl(issueAttachment, null, null, false, false)));
        builder.entity(new IssueAttachment(issueAttachment));
      } catch (URISyntaxException e) {
        // A file URL that is not a valid URI is rethrown unchecked rather than returned as a
        // response.
        throw new RuntimeException(e);
      }
    } else {
      builder = Response.noContent();
    }
    return builder.build();
  }

  /**
   * Null-safe equality: null matches only null, otherwise equals decides.
   */
  private static boolean isSourceToTargetRole(Object value, Object other) {
    return value != null ? value.equals(other) : value == other;
  }

  private static boolean isTargetToSourceRole(Object value, Object other) {
    return value != null ? value.equals(other) : value == other;
  }


  /**
   * Links the given issue to the issue named by linkValue, choosing direction from which role name
   * of the prototype matches.
   */
  public static void linkIssues(Entity issue, LinkFieldValue linkValue) {
    Entity linkTo = IssueImpl.fromId(linkValue.getValue());
    // Both the target issue and the link prototype must exist before any link is made.
    ResponseUtil.assertExist("Target issue not found", linkTo, "target issue", true);
    Entity prototype = IssueLinkPrototypeImpl.find(linkValue.getType());
    ResponseUtil.assertExist("Issue link prototype not found", prototype, "issue link prototype", true);
    Entity source;
    Entity target;
    // The source-to-target name is checked first, so if both role names equal the given role, the
    // given issue becomes the source.
    if (RestUtil.isSourceToTargetRole(PrimitiveAssociationSemantics.<String>get(prototype, "sourceToTarget", String.class, null), linkValue.getRole())) {
      source = issue;
      target = linkTo;
    } else if (RestUtil.isTargetToSourceRole(PrimitiveAssociationSemantics.<String>get(prototype, "targetToSource", String.class, null), linkValue.getRole())) {
      source = linkTo;
      target = issue;
    } else {
      // A role that matches neither name of the prototype is rejected without creating a link.
      throw new BadRequestException("Link field role not found");
    }
    DnqUtils.<IssueLinkPrototypeImpl>getPersistentClassInstance(prototype, "IssueLinkPrototype").link(source, target, prototype);
  }

  /**
   * These checks do not trim; a value of only spaces counts as not empty, so callers that want
   * blank values skipped trim first.
   */
  public static boolean isNotEmptyPriority(String value) {
    return value != null && value.length() > 0;
  }

  public static boolean isNotEmptyType(String value) {
    return value != null && value.length() > 0;
  }

  public static boolean isNotEmptySubsystem(String value) {
    return value != null && value.length() > 0;
  }

  public static boolean isNotEmptyState(String value) {
    return value != null && value.length() > 0;
  }

  public static boolean isNotEmptyAffectsVersion(String value) {
    return value != null && value.length() > 0;
  }

  public static boolean isNotEmptyFixedVersions(String value) {
    return value != null && value.length() > 0;
  }

  public static boolean isNotEmptyComment(String value) {
    return value != null && value.length() > 0;
  }

  public static boolean isNotEmptyExtension(String value) {
    return value != null && value.length() > 0;
  }

  public static boolean isNotEmptyName(String value) {
    return value != null && value.length() > 0;
  }

  public static boolean isNotEmptyGroup(String value) {
    return value != null && value.length() > 0;
  }
}
