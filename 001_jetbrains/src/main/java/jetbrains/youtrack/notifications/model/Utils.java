/*
 * Provides static helpers for notification templates. Most helpers build page URLs with UrlUtil
 * and QueryParameter values converted by the typeConvertManager bean. Others format names, tags
 * and dates, and the deprecated ones simply delegate to IssueAdapter. Services are looked up from
 * ServiceLocator by bean name on every call. getCommentReplyUrl and inUserTimeZone read the
 * current user from CurrentUserResidence, so they need a resident user to be set.
 */
package jetbrains.youtrack.notifications.model;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.authentication.IAuthenticationManager;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.IssueLinkTypeAux;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeImpl;
import jetbrains.youtrack.links.persistent.LinkDirection;
import jetbrains.youtrack.notifications.accessData.FieldAdapter;
import jetbrains.youtrack.notifications.accessData.IssueAdapter;

import org.apache.commons.lang.StringUtils;

import webr.framework.url.UrlUtil;

public class Utils {
  public static final String UTILS_REFERENCE = "Utils";

  /**
   * Links to the Issue page, using the adapter's issue id as the issueId parameter.
   */
  public static String getUrl(IssueAdapter issue) {
    return UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter[]{new QueryParameter("issueId", issue.getId(), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))});
  }

  /**
   * Picks one of two classpath images depending on whether the issue is starred for the adapter.
   */
  public static String getStarSrc(IssueAdapter issue) {
    return (issue.isStarred()) ? UrlUtil.getClasspathResourceUri("smartui/img/default/nitifications/star.png", true) : UrlUtil.getClasspathResourceUri("smartui/img/default/nitifications/star2.png", true);
  }

  /**
   * Each deprecated helper below is a direct pass-through to the matching IssueAdapter getter and
   * adds no logic of its own.
   */
  @Deprecated
  public static Iterable<FieldAdapter> getCustomFields(IssueAdapter issue) {
    return issue.getFields();
  }

  @Deprecated
  public static Iterable<Entity> getVisibleAttachments(IssueAdapter issue) {
    return issue.getAttachments();
  }

  @Deprecated
  public static int getInvisibleAttachmentsCount(IssueAdapter issue) {
    return issue.getInvisibleAttachmentCount();
  }

  @Deprecated
  public static boolean isFixed(IssueAdapter issue) {
    return issue.isFixed();
  }

  @Deprecated
  public static Iterable<String> getLinkRoles(IssueAdapter issue) {
    return issue.getLinkRoles();
  }

  @Deprecated
  public static boolean hasLinks(IssueAdapter issue) {
    // True when the adapter reports at least one link role, whether or not that role has any
    // issues.
    return Sequence.fromIterable(issue.getLinkRoles()).isNotEmpty();
  }

  @Deprecated
  public static Iterable<Entity> getLinkedIssues(IssueAdapter issue, String role) {
    return issue.getLinkedIssues(role);
  }

  @Deprecated
  public static Entity getDuplicate(IssueAdapter issue) {
    // Finds the duplicate link type from the issueLinkTypeAux bean, takes its INWARD directed link
    // and uses that link's capitalized role name. The first issue linked under that role is
    // returned.
    String duplicateRole = ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(((IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux")).getDuplicate(), "IssueLinkPrototype")).getDirectedLink(LinkDirection.INWARD, ((IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux")).getDuplicate()).getCapitalizedRole();
    return QueryOperations.getFirst(issue.getLinkedIssues(duplicateRole));
  }

  @Deprecated
  public static Iterable<Entity> getExplicitTags(IssueAdapter issue) {
    return issue.getTags();
  }

  public static String getSettingUrl(Entity to) {
    // Links to the user's page with the tab set to notification settings. When the user has no
    // login, the literal "<no user>" is sent as the login.
    return UrlUtil.getHtmlTemplateUri("User", "userLogin", new QueryParameter[]{new QueryParameter("userLogin", PrimitiveAssociationSemantics.<String>get(to, "login", String.class, "<no user>"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("tabId", "Filters and Notifications", (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))});
  }

  public static String getTaggedIssuesUrl(Entity tag) {
    // Links to the Issues page, passing the tag's search query as q, so the list shows the issues
    // the tag's query selects.
    return UrlUtil.getHtmlTemplateUri("Issues", "folderId", new QueryParameter[]{new QueryParameter("q", ((IssueTagImpl) DnqUtils.getPersistentClassInstance(tag, "IssueTag")).getQuery(tag), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))});
  }

  public static String getCommentUrl(Entity comment) {
    // Resolves the comment's issue to get its id for the Issue page. The comment's own entity id
    // is then appended as a comment fragment after the URL.
    return UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter[]{new QueryParameter("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance(((IssueCommentImpl) DnqUtils.getPersistentClassInstance(comment, "IssueComment")).getIssue(comment), "Issue")).getId(((IssueCommentImpl) DnqUtils.getPersistentClassInstance(comment, "IssueComment")).getIssue(comment)), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))}) + "#comment=" + comment.getId();
  }

  public static String getCommentReplyUrl(Entity comment) {
    // Reply is allowed only if the current user has CREATE_COMMENT permission in the project of
    // the comment's issue.
    boolean canReply = ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.CREATE_COMMENT, (((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(comment, "issue"), "Issue")).getProject(AssociationSemantics.getToOne(comment, "issue"))), CurrentUserResidence.getResident());
    // Returns null when reply is not permitted, so templates must check before rendering a link.
    // The replyTo parameter carries the comment entity itself, converted by the
    // typeConvertManager.
    return (canReply) ? UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter[]{new QueryParameter("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance(((IssueCommentImpl) DnqUtils.getPersistentClassInstance(comment, "IssueComment")).getIssue(comment), "Issue")).getId(((IssueCommentImpl) DnqUtils.getPersistentClassInstance(comment, "IssueComment")).getIssue(comment)), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("replyTo", comment, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))}) : null;
  }

  public static String getIssuesUrl(Entity project) {
    // Returns null for a null project. Otherwise the project's shortName is used as the folderId.
    return (EntityOperations.equals(project, null)) ? null : UrlUtil.getHtmlTemplateUri("Issues", "folderId", new QueryParameter[]{new QueryParameter("folderId", PrimitiveAssociationSemantics.<String>get(project, "shortName", String.class, null), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))});
  }

  public static String getJiraIntegrationUrl() {
    return UrlUtil.getHtmlTemplateUri("JiraIntegration", "", new QueryParameter[]{});
  }

  public static String getEditProjectUrl(Entity project) {
    // Uses the same null guard as getIssuesUrl, but targets the EditProject page keyed by
    // shortName.
    return (EntityOperations.equals(project, null)) ? null : UrlUtil.getHtmlTemplateUri("EditProject", "shortName", new QueryParameter[]{new QueryParameter("shortName", PrimitiveAssociationSemantics.<String>get(project, "shortName", String.class, null), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))});
  }

  public static String getAttachmentUrl(Entity attachment) {
    return UrlUtil.getPersistentFileUrl(attachment, null, null, true);
  }

  public static String getAvatarUrl(Entity user) {
    return ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getAvatarUrl(30, user);
  }

  public static String getLoginUrl(Entity user) {
    // Builds a renewed login URL pre-filled with the user's login, falling back to "<no user>"
    // when the user has no login.
    return ((IAuthenticationManager) ServiceLocator.getBean("authenticationManager")).getLogin().renew().withUsername(PrimitiveAssociationSemantics.<String>get(user, "login", String.class, "<no user>")).url();
  }

  public static String getPossessiveName(Entity from, Entity to) {
    // Returns the localized "you" text when the actor and the recipient are the same entity.
    // Otherwise it returns the actor's visible name.
    return (EntityOperations.equals(from, to)) ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Utils.you", new Object[0]) : ((UserImpl) DnqUtils.getPersistentClassInstance(from, "User")).getVisibleName(from);
  }

  public static String getTrimmedTagName(Entity tag) {
    // A missing name falls back to the folder null name. Names longer than 25 characters are cut
    // to 25 and get "..." appended, so a 30-character name becomes 28 characters. Names of 25
    // characters or fewer are returned unchanged.
    final int maxLenght = 25;
    String name = PrimitiveAssociationSemantics.<String>get(tag, "name", String.class, IssueFolderImpl.getNullName());
    return (name.length() > maxLenght) ? StringUtils.substring(name, 0, maxLenght) + "..." : name;
  }

  public static String inUserTimeZone(Long date) {
    // Converts the timestamp into the current user's time zone. The result is formatted with the
    // humanDateTime formatter in the localizer's locale.
    return DateTimeOperations.print(DateTimeOperations.convert(date, ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("humanDateTime"), ((Localizer) ServiceLocator.getBean("localizer")).getLocale());
  }

  public static String getGroupVisibleName(Entity group) {
    // An unnamed group is shown under the localized all-users group name.
    return PrimitiveAssociationSemantics.<String>get(group, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
  }

  public static String getCssClass(Entity tag) {
    return ((IssueTagImpl) DnqUtils.getPersistentClassInstance(tag, "IssueTag")).getCssClass(tag);
  }
}
