/*
 * Supplies the persistence behaviour for issue comment entities. Factory methods create a comment
 * with its author and attach it either to an issue or, as a reply, to another comment. The
 * before-flush trigger enforces rules and keeps derived links current. Replies form a chain
 * through the "comment" link, and calculateThreadIssue walks that chain to its root to set
 * "threadIssue" and "project", which getIssue, getUrl and the permission checks then read.
 * Deletion is normally soft: it toggles the "deleted" flag that getText and the access checks
 * consult. Static helpers filter comment queries by read permission and find issues by commenter
 * or comment date.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.IncomingLinkViolation;
import com.jetbrains.teamsys.dnq.database.MessageBuilder;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.security.PermittedGroupUtil;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.parser.date.DatePeriod;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.builderContext.BuilderThreadContext;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.url.UrlUtil;

public class IssueCommentImpl extends BaseCommentImpl {
  /**
   * Entity type name under which run registers this instance; every static constructor passes it
   * on to the matching _constructor.
   */
  private static String __ENTITY_TYPE__ = "IssueComment";
  /**
   * Registers this object as the shared persistent-class instance for the IssueComment type, which
   * the static constructors look up by that type name.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Creates a comment with only text and author, linked to no issue or parent comment, so
   * threadIssue stays unset until a flush sees an issue or comment link change.
   */
  protected Entity _constructor(String text, Entity author, String _entityType_) {
    Entity entity = super._constructor(text, _entityType_);
    DirectedAssociationSemantics.setToOne(entity, "author", author);
    return entity;
  }

  /**
   * Creates a top-level comment by adding the entity to the issue's "comments" aggregation with
   * "issue" as the back link, from which the flush trigger later derives threadIssue.
   */
  protected Entity _constructor(String text, Entity author, Entity issue, String _entityType_) {
    Entity entity = super._constructor(text, _entityType_);
    DirectedAssociationSemantics.setToOne(entity, "author", author);
    AggregationAssociationSemantics.setManyToOne(issue, "comments", "issue", entity);
    return entity;
  }

  /**
   * Builds a copy of an existing comment. The text is read from the source blob and copy handles
   * further fields. The source's "owner" becomes the author, the copy joins the source's issue,
   * and "created" is set to the current time instead of being kept from the source.
   */
  protected Entity _constructor(Entity comment, String _entityType_) {
    Entity entity = super._constructor(PrimitiveAssociationSemantics.getBlobAsString(comment, "text"), _entityType_);
    copy(comment, entity);
    DirectedAssociationSemantics.setToOne(entity, "author", AssociationSemantics.getToOne(comment, "owner"));
    AggregationAssociationSemantics.setManyToOne(AssociationSemantics.getToOne(comment, "issue"), "comments", "issue", entity);
    PrimitiveAssociationSemantics.set(entity, "created", System.currentTimeMillis());
    return entity;
  }

  /**
   * Creates a reply by making the new entity a child in commentToReply's "replies", and copies the
   * parent's permittedGroup so the reply is restricted to the same group as its parent.
   */
  protected Entity _constructor(String text, Entity author, Entity commentToReply, boolean fake, String _entityType_) {
    Entity entity = super._constructor(text, _entityType_);
    DirectedAssociationSemantics.setToOne(entity, "author", author);
    AggregationAssociationSemantics.setManyToOne(commentToReply, "replies", "comment", entity);
    DirectedAssociationSemantics.setToOne(entity, "permittedGroup", AssociationSemantics.getToOne(commentToReply, "permittedGroup"));
    return entity;
  }

  /**
   * Supplies the message shown when removing an entity is blocked by comments still linking to it.
   * For the "author" and "updatedBy" links, the description lists those comments through
   * ConstraintsErrorMessageUtil under a localized heading. Any other link name gets a plain
   * violation with no custom description.
   */
  public IncomingLinkViolation createIncomingLinkViolation(String name) {
    final String linkName = name;
    if ("author".equals(linkName)) {
      return new IncomingLinkViolation(linkName) {
        public Collection<String> getDescription() {
          return createPerTypeErrorMessage(new MessageBuilder() {
            public String build(Iterable<Entity> linkedEntities, Entity entity, boolean hasMore) {
              return ConstraintsErrorMessageUtil.createReportAboutComments(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueComment.comment_author_in"), linkedEntities, hasMore);
            }
          });
        }
      };
    } else if ("updatedBy".equals(linkName)) {
      return new IncomingLinkViolation(linkName) {
        public Collection<String> getDescription() {
          return createPerTypeErrorMessage(new MessageBuilder() {
            public String build(Iterable<Entity> linkedEntities, Entity entity, boolean hasMore) {
              return ConstraintsErrorMessageUtil.createReportAboutComments(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueComment.user_who_has_updated_comments_in"), linkedEntities, hasMore);
            }
          });
        }
      };
    }
    return new IncomingLinkViolation(linkName);
  }

  /**
   * Only "text" can be required, and whether it is depends on isCommentTextRequired; every other
   * property is reported as optional.
   */
  public boolean isPropertyRequired(String name, Entity entity) {
    if (name.equals("text")) {
      return this.isCommentTextRequired(entity);
    }
    return false;
  }

  /**
   * Runs before changes are flushed, and the order matters. The permitted-group check and the
   * cycle check can abort the flush. The cycle check must precede calculateThreadIssue, and
   * threadIssue is recomputed before updateCommentsCount reads it, so a comment moved to another
   * issue or parent refreshes the count on its new issue.
   */
  public void executeBeforeFlushTrigger(Entity entity) {
    super.executeBeforeFlushTrigger(entity);
    // A changed permittedGroup must be one PermittedGroupUtil allows. The exception is attached to
    // the entity unless the entity is removed, in which case it carries only the message.
    if (EntityOperations.hasChanges((TransientEntity) entity, "permittedGroup") && !(PermittedGroupUtil.isPermittedGroupAllowed(AssociationSemantics.getToOne(entity, "permittedGroup")))) {
      throw (EntityOperations.isRemoved(entity) ?
        new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueComment.You_can_t_set_permitted_group_to_issue_comment_due_to_license_restrictions"))) :
        new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueComment.You_can_t_set_permitted_group_to_issue_comment_due_to_license_restrictions"), (TransientEntity) entity))
      );
    }
    // Only edits to existing comments are tracked. A text change made while a current user is
    // known stamps "updated" with the current time and records that user in "updatedBy", the
    // fields getUpdated and getUpdatedBy prefer.
    if (!(EntityOperations.isNew(entity))) {
      Entity resident = CurrentUserResidence.getResident();
      if (!(EntityOperations.equals(resident, null)) && EntityOperations.hasChanges((TransientEntity) entity, "text")) {
        PrimitiveAssociationSemantics.set(entity, "updated", System.currentTimeMillis());
        DirectedAssociationSemantics.setToOne(entity, "updatedBy", resident);
      }
    }
    // Reply chains must be acyclic, because calculateThreadIssue below loops until it finds a
    // comment without a parent and would never finish on a cycle.
    if (hasReplyCircle(entity)) {
      throw (EntityOperations.isRemoved(entity) ?
        new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueComment.Comment_has_cyclic_replies"))) :
        new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueComment.Comment_has_cyclic_replies"), (TransientEntity) entity))
      );
    }
    // Only a change to the issue link or the parent-comment link re-derives threadIssue and
    // project.
    if (EntityOperations.hasChanges((TransientEntity) entity, new String[]{"issue", "comment"})) {
      calculateThreadIssue(entity);
    }
    // The issue's comment count depends on new comments, visibility and the deleted flag, so a
    // change to any of these refreshes the count on the thread issue.
    if (EntityOperations.isNew(entity) || EntityOperations.hasChanges((TransientEntity) entity, "permittedGroup") || EntityOperations.hasChanges((TransientEntity) entity, "deleted")) {
      ((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "threadIssue"), "Issue")).updateCommentsCount(AssociationSemantics.getToOne(entity, "threadIssue"));
    }
  }

  public Entity getAuthor(Entity entity) {
    return AssociationSemantics.getToOne(entity, "author");
  }

  /**
   * A comment is a reply exactly when its "comment" parent link is set.
   */
  public boolean isReply(Entity entity) {
    return !(EntityOperations.equals(AssociationSemantics.getToOne(entity, "comment"), null));
  }

  /**
   * Falls back to the creation time while "updated" is unset; for example, a comment created at t
   * and never edited reports t.
   */
  public Long getUpdated(Entity entity) {
    return DateTimeOperations.isNull((Long) PrimitiveAssociationSemantics.get(entity, "updated", null)) ? (Long) PrimitiveAssociationSemantics.get(entity, "created", null) : (Long) PrimitiveAssociationSemantics.get(entity, "updated", null);
  }

  /**
   * Soft-deleted comments show a localized placeholder instead of their stored text. The text
   * itself is kept, so restore brings it back.
   */
  public String getText(Entity entity) {
    if ((Boolean) PrimitiveAssociationSemantics.get(entity, "deleted", Boolean.class, false)) {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueComment.Comment_was_deleted");
    }
    return PrimitiveAssociationSemantics.getBlobAsString(entity, "text");
  }

  /**
   * Reports the author until someone edits the text, since only the flush trigger sets updatedBy,
   * and only on text changes.
   */
  public Entity getUpdatedBy(Entity entity) {
    return (EntityOperations.equals(AssociationSemantics.getToOne(entity, "updatedBy"), null) ? AssociationSemantics.getToOne(entity, "author") : AssociationSemantics.getToOne(entity, "updatedBy"));
  }

  /**
   * Soft delete sets only the flag and keeps links and text; getText, isAccessible and the
   * flush-time comment count react to it.
   */
  public void delete(Entity entity) {
    PrimitiveAssociationSemantics.set(entity, "deleted", true, Boolean.class);
  }

  public void restore(Entity entity) {
    PrimitiveAssociationSemantics.set(entity, "deleted", false, Boolean.class);
  }

  /**
   * Removes the entity itself, unlike delete, which only flags it.
   */
  public void deletePermanently(Entity entity) {
    EntityOperations.remove(entity);
  }

  /**
   * Recursively climbs the parent chain and returns true if parent is the direct parent or any
   * ancestor, false once a comment without a parent is reached. For C replying to B replying to A,
   * isReplyTo(A, C) finds B is not A, then recurses on B, whose parent is A.
   */
  public boolean isReplyTo(Entity parent, Entity entity) {
    return (EntityOperations.equals(AssociationSemantics.getToOne(entity, "comment"), parent) ? true : !(EntityOperations.equals(AssociationSemantics.getToOne(entity, "comment"), null)) && ((IssueCommentImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "comment"), "IssueComment")).isReplyTo(parent, AssociationSemantics.getToOne(entity, "comment")));
  }

  /**
   * Returns the derived threadIssue, which for a reply is the issue of the chain's root comment.
   */
  public Entity getIssue(Entity entity) {
    return AssociationSemantics.getToOne(entity, "threadIssue");
  }

  /**
   * Follows parent links while recording each visited comment. Meeting one twice means a cycle;
   * reaching a comment without a parent means none. For example, A to B to A visits A, then B,
   * then finds A again and returns true.
   */
  public boolean hasReplyCircle(Entity entity) {
    Set<Entity> visited = SetSequence.fromSet(new HashSet<Entity>());
    Entity ic = entity;
    while (!(EntityOperations.equals(ic, null))) {
      if (QueryOperations.contains(visited, ic)) {
        return true;
      }
      SetSequence.fromSet(visited).addElement(ic);
      ic = AssociationSemantics.getToOne(ic, "comment");
    }
    return false;
  }

  /**
   * Walks up to the root comment, and that root's "issue" becomes this comment's threadIssue.
   * Project is copied from that issue only when one exists, so a chain with no issue leaves
   * project as it was. Only this entity is updated, not its replies.
   */
  public void calculateThreadIssue(Entity entity) {
    Entity ic = entity;
    while (!(EntityOperations.equals(AssociationSemantics.getToOne(ic, "comment"), null))) {
      ic = AssociationSemantics.getToOne(ic, "comment");
    }
    DirectedAssociationSemantics.setToOne(entity, "threadIssue", AssociationSemantics.getToOne(ic, "issue"));
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(entity, "threadIssue"), null))) {
      DirectedAssociationSemantics.setToOne(entity, "project", AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "threadIssue"), "project"));
    }
  }

  /**
   * Wraps the raw stored text, not getText's placeholder, in quote markers on separate lines using
   * the platform line separator.
   */
  public String getReplyText(Entity entity) {
    return String.format("{quote}%n%s%n{quote}%n", PrimitiveAssociationSemantics.getBlobAsString(entity, "text"));
  }

  /**
   * Checks READ access for the current user.
   */
  public boolean isAccessible(Entity entity) {
    return isAccessible(CurrentUserResidence.getResident(), Operation.READ, entity);
  }

  public boolean isAccessible(Operation operation, Entity entity) {
    return isAccessible(CurrentUserResidence.getResident(), operation, entity);
  }

  /**
   * Accepts the operation as an entity and converts it with OperationImpl.toOperation.
   */
  public boolean isAccessible(Entity user, Entity operation, Entity entity) {
    return isAccessible(user, OperationImpl.toOperation(operation), entity);
  }

  /**
   * Decides access in steps. A removed user or comment gets nothing. The author may always read,
   * and other operations on the author's own comment go straight to the permission check. For
   * anyone else, READ also needs membership in permittedGroup, UPDATE becomes UPDATE_NOT_OWN
   * unless the comment is soft-deleted, and DELETE becomes DELETE_NOT_OWN.
   */
  public boolean isAccessible(Entity user, Operation operation, Entity entity) {
    if (EntityOperations.isRemoved(user) || EntityOperations.isRemoved(entity)) {
      return false;
    }
    if (EntityOperations.equals(AssociationSemantics.getToOne(entity, "author"), user)) {
      // authors can always read their own comments
      if (operation == Operation.READ) {
        return true;
      }
    } else {
      if (operation == Operation.READ && !(((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).isInGroup(AssociationSemantics.getToOne(entity, "permittedGroup"), user))) {
        // A null operation means refused, so the final check returns false without consulting
        // permissions.
        operation = null;
      }
      if (operation == Operation.UPDATE) {
        // Editing someone else's comment is refused when it is marked deleted.
        if ((Boolean) PrimitiveAssociationSemantics.get(entity, "deleted", Boolean.class, false)) {
          operation = null;
        } else {
          operation = Operation.UPDATE_NOT_OWN;
        }
      }
      if (operation == Operation.DELETE) {
        operation = Operation.DELETE_NOT_OWN;
      }
    }
    // The permission is looked up for the IssueComment type in the project of the comment's thread
    // issue.
    return operation != null && ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasPermission("IssueComment", operation, AssociationSemantics.getToOne(getIssue(entity), "project"), user);
  }

  /**
   * Builds a link to the issue page with the entity id as a comment anchor. If threadIssue has not
   * been derived yet, it is computed first, which modifies the entity.
   */
  public String getUrl(Entity entity) {
    Entity issue = AssociationSemantics.getToOne(entity, "threadIssue");
    if (EntityOperations.equals(issue, null)) {
      this.calculateThreadIssue(entity);
      issue = AssociationSemantics.getToOne(entity, "threadIssue");
    }

    // The URL builder needs a builder thread context, which is opened here and closed in finally
    // even if building fails.
    BuilderThreadContext.initNonLocalBuilderThreadContext();
    try {
      return UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))) + "#comment=" + entity.getId();
    } finally {
      BuilderThreadContext.close();
    }
  }

  /**
   * Reads threadIssue through getIssue without deriving it, and passes the comment as a replyTo
   * query parameter instead of an anchor.
   */
  public String getReplyUrl(Entity entity) {
    return UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) this.getIssue(entity), "Issue")).getId(this.getIssue(entity)), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))), new QueryParameter("replyTo", entity, ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))));
  }

  public boolean isLogicallyDeleted(Entity entity) {
    return (Boolean) PrimitiveAssociationSemantics.get(entity, "deleted", Boolean.class, null);
  }

  /**
   * Each static factory fetches the registered IssueCommentImpl and delegates to the matching
   * _constructor with the IssueComment type name.
   */
  public static Entity constructor(String text, Entity author) {
    return ((IssueCommentImpl) DnqUtils.<IssueCommentImpl>getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(text, author, __ENTITY_TYPE__);
  }

  public static Entity constructor(String text, Entity author, Entity issue) {
    return ((IssueCommentImpl) DnqUtils.<IssueCommentImpl>getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(text, author, issue, __ENTITY_TYPE__);
  }

  public static Entity constructor(Entity comment) {
    return ((IssueCommentImpl) DnqUtils.<IssueCommentImpl>getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(comment, __ENTITY_TYPE__);
  }

  public static Entity constructor(String text, Entity author, Entity commentToReply, boolean fake) {
    return ((IssueCommentImpl) DnqUtils.<IssueCommentImpl>getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(text, author, commentToReply, fake, __ENTITY_TYPE__);
  }

  /**
   * Lazily filters the comments one by one through isAccessible, which checks READ access for the
   * current user.
   */
  public static Iterable<Entity> applyPermissions(Iterable<Entity> comments) {
    return Sequence.<Entity>fromIterable(comments).where(new IWhereFilter <Entity>() {
      public boolean accept(Entity it) {
        return ((IssueCommentImpl) DnqUtils.<IssueCommentImpl>getPersistentClassInstance(it, "IssueComment")).isAccessible(it);
      }
    });
  }

  /**
   * Builds a query instead of checking each comment. The user's own comments are always kept.
   * Other comments are limited to projects where the user has READ_COMMENT, then stripped of those
   * restricted to groups the user is not in.
   */
  public static Iterable<Entity> applyReadPermissions(Iterable<Entity> comments, Entity user) {
    Iterable<Entity> usersComments = QueryOperations.query(comments, "IssueComment", new LinkEqual("author", user));
    Iterable<Entity> permittedProjects = ((UserImpl) DnqUtils.<UserImpl>getPersistentClassInstance(user, "User")).getProjects(Permission.READ_COMMENT, user);
    int totalCount = (int) QueryOperations.getSize(QueryOperations.queryGetAll("Project"));
    int permittedCount = (int) QueryOperations.getSize(permittedProjects);
    Iterable<Entity> permittedComments;
    // The project filter picks one of three forms. With every project permitted, no filter is
    // applied. With fewer than half, the comments of each permitted project are unioned.
    // Otherwise, the comments of each non-permitted project are excluded. For example, with 10
    // projects and 3 permitted, 3 < 10/2 = 5 gives three unions; with 7 permitted, four
    // exclusions.
    if (permittedCount == totalCount) {
      permittedComments = comments;
    } else if (permittedCount < (totalCount / 2)) {
      permittedComments = QueryOperations.empty("IssueComment");
      for (Entity project : Sequence.<Entity>fromIterable(permittedProjects)) {
        permittedComments = QueryOperations.union(permittedComments, QueryOperations.query(comments, "IssueComment", new LinkEqual("project", project)));
      }
    } else {
      permittedComments = comments;
      for (Entity project : Sequence.<Entity>fromIterable(QueryOperations.exclude(QueryOperations.queryGetAll("Project"), permittedProjects))) {
        permittedComments = QueryOperations.exclude(permittedComments, QueryOperations.query(null, "IssueComment", new LinkEqual("project", project)));
      }
    }
    // Each group the user is not in removes the comments restricted to that group; comments with
    // no permittedGroup are untouched by this loop.
    for (Entity userGroup : Sequence.<Entity>fromIterable(QueryOperations.queryGetAll("UserGroup"))) {
      if (!(((UserImpl) DnqUtils.<UserImpl>getPersistentClassInstance(user, "User")).isInGroup(userGroup, user))) {
        permittedComments = QueryOperations.exclude(permittedComments, QueryOperations.query(null, "IssueComment", new LinkEqual("permittedGroup", userGroup)));
      }
    }
    // Own comments are unioned back last, so the author sees them whatever their project or group
    // restriction.
    return QueryOperations.union(usersComments, permittedComments);
  }

  /**
   * Finds issues in the set that have a comment by author. When author is not the current user,
   * only comments the current user may read count. Matching goes through threadIssue, so replies
   * count for their root issue.
   */
  public static Iterable<Entity> whereCommentedBy(Iterable<Entity> issues, Entity author) {
    Iterable<Entity> comments = QueryOperations.query(null, "IssueComment", new LinkEqual("author", author));
    if (!(EntityOperations.equals(author, CurrentUserResidence.getResident()))) {
      comments = applyReadPermissions(comments, CurrentUserResidence.getResident());
    }
    return QueryOperations.intersect(issues, QueryOperations.selectDistinct(comments, "threadIssue"));
  }

  /**
   * True when author wrote any comment on the issue, with no permission filtering.
   */
  public static boolean isCommentedBy(Entity issue, Entity author) {
    return QueryOperations.contains(getCommenters(issue), author);
  }

  /**
   * Returns the distinct authors of comments whose threadIssue is this issue, so reply authors are
   * included.
   */
  public static Iterable<Entity> getCommenters(Entity issue) {
    return QueryOperations.selectDistinct(QueryOperations.query(null, "IssueComment", new LinkEqual("threadIssue", issue)), "author");
  }

  /**
   * Returns issues in the set that have a comment the current user may read and whose date passes
   * period.filterByCommented for me.
   */
  public static Iterable<Entity> whereCommentedAt(Iterable<Entity> issues, DatePeriod period, Entity me) {
    Iterable<Entity> comments = applyReadPermissions(period.filterByCommented(QueryOperations.queryGetAll("IssueComment"), me), CurrentUserResidence.getResident());
    return QueryOperations.intersect(issues, QueryOperations.selectDistinct(comments, "threadIssue"));
  }

  /**
   * Per-issue counterpart of whereCommentedAt: filters the issue's comments by period, keeps those
   * isAccessible allows, and returns true if any remain.
   */
  public static boolean isCommentedAt(Entity issue, DatePeriod period, Entity me) {
    return !(QueryOperations.isEmpty(Sequence.<Entity>fromIterable(period.filterByCommented(QueryOperations.query(null, "IssueComment", new LinkEqual("threadIssue", issue)), me)).where(new IWhereFilter <Entity>() {
      public boolean accept(Entity it) {
        return ((IssueCommentImpl) DnqUtils.<IssueCommentImpl>getPersistentClassInstance(it, "IssueComment")).isAccessible(it);
      }
    })));
  }
}
