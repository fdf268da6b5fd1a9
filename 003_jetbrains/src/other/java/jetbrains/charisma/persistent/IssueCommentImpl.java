/*
 * Provides the behaviour of issue comment entities: derived fields, soft and permanent deletion,
 * reply threading, access checks, links, and static queries that filter comments or issues. Every
 * instance method receives the entity as its trailing _xd_this argument and reaches other methods
 * through DnqUtils.getPersistentClassInstance, under the IssueComment name that run registers.
 * Before each flush, the trigger stamps who edited the text and rejects reply cycles. It then
 * copies threadIssue and project from the root of the reply chain, which getIssue, the access
 * checks and the thread queries all read. The read-permission queries combine authorship, project
 * read rights and group membership.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientEntity;
import com.jetbrains.teamsys.database.exceptions.ConstraintsValidationException;
import com.jetbrains.teamsys.database.exceptions.UserConstraintValidationException;
import com.jetbrains.teamsys.database.impl.iterate.EntityIterableBase;
import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashSet;
import java.util.Set;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.url.UrlUtil;

public class IssueCommentImpl extends BaseCommentImpl {
  /**
   * getText returns this placeholder in place of the body while the deleted flag is set; the
   * stored text blob is kept.
   */
  private static String DELETED_COMMENT_TEXT = "<Comment was deleted>";

  @Override
  public void run() {
    // Registers this instance under the IssueComment name that every lookup in this class uses.
    DnqUtils.setPersistentClassInstance("IssueComment", this);
  }

  @Override
  public boolean isPropertyRequired(final String propName, final Entity e) {
    // Only text can be required, and BaseCommentImpl decides that from the entity. Every other
    // property is optional here.
    if (propName.equals("text")) {
      return ((BaseCommentImpl) DnqUtils.getPersistentClassInstance(e, "BaseComment")).isCommentTextRequired(e);
    }
    return false;
  }

  @Override
  public void executeBeforeFlushTrigger(Entity entity) {
    // Edit stamps apply only to comments that are already stored, have a current user and have a
    // changed text blob. A new comment keeps no updated value, so getUpdated falls back to
    // created.
    if (!(((TransientEntity) entity).isNew())) {
      Entity user = CurrentUserResidence.getResident();
      if (!(EntityOperations.equals(user, null)) && EntityOperations.hasChanges(((TransientEntity) entity), "text")) {
        PrimitiveAssociationSemantics.set(entity, "updated", Long.valueOf(System.currentTimeMillis()));
        DirectedAssociationSemantics.setToOne(entity, "updatedBy", user);
      }
    }

    // The cycle check must run before calculateThreadIssue, because that method follows comment
    // links until it finds one that is null.
    if (((IssueCommentImpl) DnqUtils.getPersistentClassInstance(entity, "IssueComment")).hasReplyCircle(entity)) {
      throw (EntityOperations.equals(entity, null) ?
          new ConstraintsValidationException(new UserConstraintValidationException("Comment has cyclic replies")) :
          new ConstraintsValidationException(new UserConstraintValidationException("Comment has cyclic replies", ((TransientEntity) entity))));
    }
    // Recomputes only when the issue or parent link changed, so a reply attached to another parent
    // takes that chain root's issue.
    if (EntityOperations.hasChanges(((TransientEntity) entity), new String[]{"issue", "comment"})) {
      ((IssueCommentImpl) DnqUtils.getPersistentClassInstance(entity, "IssueComment")).calculateThreadIssue(entity);
    }
  }

  @Override
  public Entity getAuthor(Entity _xd_this) {
    return AssociationSemantics.<Entity>getToOne(_xd_this, "author");
  }

  public boolean isReply(Entity _xd_this) {
    // A comment is a reply exactly when its parent comment link is set.
    return !(EntityOperations.equals(AssociationSemantics.<Entity>getToOne(_xd_this, "comment"), null));
  }

  public String getText(Entity _xd_this) {
    // An unset deleted flag counts as false.
    if ((Boolean) PrimitiveAssociationSemantics.get(_xd_this, "deleted", Boolean.class, Boolean.valueOf(false))) {
      return DELETED_COMMENT_TEXT;
    }
    return PrimitiveAssociationSemantics.getBlobAsString(_xd_this, "text");
  }

  public Long getUpdated(Entity _xd_this) {
    // When the comment has never been edited, updated is null and the created time is returned
    // instead.
    return DateTimeOperations.isNull((Long) PrimitiveAssociationSemantics.get(_xd_this, "updated", null)) ? (Long) PrimitiveAssociationSemantics.get(_xd_this, "created", null) : (Long) PrimitiveAssociationSemantics.get(_xd_this, "updated", null);
  }

  public Entity getUpdatedBy(Entity _xd_this) {
    // Falls back to the author when nobody has edited the comment.
    return EntityOperations.equals(AssociationSemantics.<Entity>getToOne(_xd_this, "updatedBy"), null) ? AssociationSemantics.<Entity>getToOne(_xd_this, "author") : AssociationSemantics.<Entity>getToOne(_xd_this, "updatedBy");
  }

  public void delete(Entity _xd_this) {
    // Soft delete only: restore clears the same flag, while deletePermanently removes the entity
    // itself.
    PrimitiveAssociationSemantics.set(_xd_this, "deleted", Boolean.valueOf(true), Boolean.class);
  }

  public void restore(Entity _xd_this) {
    PrimitiveAssociationSemantics.set(_xd_this, "deleted", Boolean.valueOf(false), Boolean.class);
  }

  public void deletePermanently(Entity _xd_this) {
    EntityOperations.remove(_xd_this);
  }

  public boolean isReplyTo(Entity comment, Entity _xd_this) {
    // Walks up the parent chain recursively and is true if comment is any ancestor. Example: C
    // replies to B, which replies to A. For isReplyTo(A, C), C's parent B is not A, so the walk
    // recurses on B, whose parent is A, giving true. The recursion stops at a root, whose parent
    // link is null.
    return EntityOperations.equals(AssociationSemantics.<Entity>getToOne(_xd_this, "comment"), comment) || !(EntityOperations.equals(AssociationSemantics.<Entity>getToOne(_xd_this, "comment"), null)) && ((IssueCommentImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(_xd_this, "comment"), "IssueComment")).isReplyTo(comment, AssociationSemantics.<Entity>getToOne(_xd_this, "comment"));
  }

  @Override
  public Entity getIssue(Entity _xd_this) {
    // Returns the derived threadIssue rather than the direct issue link. The reply constructors
    // never set the issue link, so a reply's issue comes from its chain root.
    return AssociationSemantics.<Entity>getToOne(_xd_this, "threadIssue");
  }

  public boolean hasReplyCircle(Entity _xd_this) {
    // Records every comment visited on the way up. For A→B→A it adds A and B, then meets A again
    // and returns true; a chain that reaches a null parent returns false.
    Set<Entity> found = SetSequence.<Entity>fromSet(new HashSet<Entity>());
    Entity ic = _xd_this;
    while (!(EntityOperations.equals(ic, null))) {
      if (QueryOperations.contains(found, ic)) {
        return true;
      }
      SetSequence.fromSet(found).addElement(ic);
      ic = AssociationSemantics.<Entity>getToOne(ic, "comment");
    }
    return false;
  }

  public void calculateThreadIssue(Entity _xd_this) {
    Entity ic = _xd_this;
    // Climbs to the root, meaning the first comment with no parent, whose issue becomes the thread
    // issue.
    while (!(EntityOperations.equals(AssociationSemantics.<Entity>getToOne(ic, "comment"), null))) {
      ic = AssociationSemantics.<Entity>getToOne(ic, "comment");
    }
    DirectedAssociationSemantics.setToOne(_xd_this, "threadIssue", AssociationSemantics.<Entity>getToOne(ic, "issue"));
    // If the root has no issue, threadIssue becomes null and project is left as it was.
    if (!(EntityOperations.equals(AssociationSemantics.<Entity>getToOne(_xd_this, "threadIssue"), null))) {
      DirectedAssociationSemantics.setToOne(_xd_this, "project", AssociationSemantics.<Entity>getToOne(AssociationSemantics.<Entity>getToOne(_xd_this, "threadIssue"), "project"));
    }
  }

  public String getReplyText(Entity _xd_this) {
    // Wraps the raw text blob in quote markers on separate lines using the platform line
    // separator. The deleted placeholder is never quoted, because getText is bypassed.
    return String.format("{quote}%n%s%n{quote}%n", PrimitiveAssociationSemantics.getBlobAsString(_xd_this, "text"));
  }

  public boolean isExclusivelyVisible(Entity _xd_this) {
    // Visibility is exclusive whenever a permitted group is linked.
    return !(EntityOperations.equals(AssociationSemantics.<Entity>getToOne(_xd_this, "permittedGroup"), null));
  }

  public String getVisibilityLabel(Entity _xd_this) {
    StringBuilder builder = new StringBuilder();
    if (!(EntityOperations.equals(AssociationSemantics.<Entity>getToOne(_xd_this, "permittedGroup"), null))) {
      // Returns an empty label when no group is set, and All Users when the group has no name.
      builder.append((String) PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(_xd_this, "permittedGroup"), "name", String.class, "All Users"));
    }
    return builder.toString();
  }

  public boolean isAccessible(Entity _xd_this) {
    // Checks READ for the current user.
    return ((IssueCommentImpl) DnqUtils.getPersistentClassInstance(_xd_this, "IssueComment")).isAccessible(CurrentUserResidence.getResident(), OperationImpl.READ, _xd_this);
  }

  public boolean isAccessible(Entity o, Entity _xd_this) {
    return ((IssueCommentImpl) DnqUtils.getPersistentClassInstance(_xd_this, "IssueComment")).isAccessible(CurrentUserResidence.getResident(), o, _xd_this);
  }

  public boolean isAccessible(Entity u, Entity o, Entity _xd_this) {
    // Without a user every operation is denied.
    if (EntityOperations.equals(u, null)) {
      return false;
    }
    // The author may always read. Other operations by the author keep their plain name and go to
    // the permission check below.
    if (EntityOperations.equals(AssociationSemantics.<Entity>getToOne(_xd_this, "author"), u)) {
      if (EntityOperations.equals(o, OperationImpl.READ)) {
        return true;
      }
    } else {
      // A non-author outside the permitted group gets o set to null, which makes the final check
      // false.
      if (EntityOperations.equals(o, OperationImpl.READ) && !(((UserImpl) DnqUtils.getPersistentClassInstance(u, "User")).isInGroup(AssociationSemantics.<Entity>getToOne(_xd_this, "permittedGroup"), u))) {
        o = null;
      }
      if (EntityOperations.equals(o, OperationImpl.UPDATE)) {
        // The deleted flag read here belongs to this comment. When it is set, a non-author's
        // update is denied.
        o = (Boolean) PrimitiveAssociationSemantics.get(_xd_this, "deleted", Boolean.class, Boolean.valueOf(false)) ? null : OperationImpl.UPDATE_NOT_OWN;
      }
      // Deletion by a non-author is checked against the separate not-own permission.
      if (EntityOperations.equals(o, OperationImpl.DELETE)) {
        o = OperationImpl.DELETE_NOT_OWN;
      }
    }
    // The final decision is the user's permission for the possibly remapped operation in the
    // project of the thread issue. A null o is always refused.
    return !(EntityOperations.equals(o, null)) && ((UserImpl) DnqUtils.getPersistentClassInstance(u, "User")).hasPermission("IssueComment", o, AssociationSemantics.<Entity>getToOne(((IssueCommentImpl) DnqUtils.getPersistentClassInstance(_xd_this, "IssueComment")).getIssue(_xd_this), "project"), u);
  }

  public String getReplyUrl(Entity _xd_this) {
    // Builds the issue page link with issueId and replyTo parameters, converting both through the
    // typeConvertManager bean.
    return UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance(((IssueCommentImpl) DnqUtils.getPersistentClassInstance(_xd_this, "IssueComment")).getIssue(_xd_this), "Issue")).getId(((IssueCommentImpl) DnqUtils.getPersistentClassInstance(_xd_this, "IssueComment")).getIssue(_xd_this)), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))), new QueryParameter("replyTo", _xd_this, ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))));
  }

  public String getUrl(Entity _xd_this) {
    // Appends the comment's entity id as a fragment so the link targets this comment on the issue
    // page.
    return UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance(((IssueCommentImpl) DnqUtils.getPersistentClassInstance(_xd_this, "IssueComment")).getIssue(_xd_this), "Issue")).getId(((IssueCommentImpl) DnqUtils.getPersistentClassInstance(_xd_this, "IssueComment")).getIssue(_xd_this)), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))) + "#comment=" + _xd_this.getId();
  }

  public static Entity constructor(Long created, String text, Entity author, Entity issue, Entity _this_) {
    // Each constructor fills the given entity, or creates a new IssueComment in the current
    // transient session when _this_ is null.
    Entity _xd_this_ = EntityOperations.equals(_this_, null) ? (Entity) DnqUtils.getCurrentTransientSession().newEntity("IssueComment") : _this_;
    BaseCommentImpl.constructor(text, created, _xd_this_);
    DirectedAssociationSemantics.setToOne(_xd_this_, "author", author);
    // Attaches the comment on the issue's comments side, which also sets the comment's issue link.
    // The flush trigger then derives threadIssue from it.
    AggregationAssociationSemantics.setManyToOne(issue, "comments", "issue", _xd_this_);
    return _xd_this_;
  }

  /**
   * Sets no issue or parent, so threadIssue stays unset until one of those links is assigned and
   * flushed.
   */
  public static Entity constructor(String text, Entity author, Entity _this_) {
    Entity _xd_this_ = EntityOperations.equals(_this_, null) ? (Entity) DnqUtils.getCurrentTransientSession().newEntity("IssueComment") : _this_;
    BaseCommentImpl.constructor(text, _xd_this_);
    DirectedAssociationSemantics.setToOne(_xd_this_, "author", author);
    return _xd_this_;
  }

  public static Entity constructor(String text, Entity author, Entity issue, Entity _this_) {
    Entity _xd_this_ = EntityOperations.equals(_this_, null) ? (Entity) DnqUtils.getCurrentTransientSession().newEntity("IssueComment") : _this_;
    BaseCommentImpl.constructor(text, _xd_this_);
    DirectedAssociationSemantics.setToOne(_xd_this_, "author", author);
    AggregationAssociationSemantics.setManyToOne(issue, "comments", "issue", _xd_this_);
    return _xd_this_;
  }

  public static Entity constructor(Entity src, Entity _this_) {
    Entity _xd_this_ = EntityOperations.equals(_this_, null) ? (Entity) DnqUtils.getCurrentTransientSession().newEntity("IssueComment") : _this_;
    // Copies the text, the base comment fields, the owner as author and the source's issue. The
    // created time is then set to now.
    BaseCommentImpl.constructor(PrimitiveAssociationSemantics.getBlobAsString(src, "text"), _xd_this_);
    ((BaseCommentImpl) DnqUtils.getPersistentClassInstance(_xd_this_, "BaseComment")).copy(src, _xd_this_);
    DirectedAssociationSemantics.setToOne(_xd_this_, "author", AssociationSemantics.<Entity>getToOne(src, "owner"));
    AggregationAssociationSemantics.setManyToOne(AssociationSemantics.<Entity>getToOne(src, "issue"), "comments", "issue", _xd_this_);
    PrimitiveAssociationSemantics.set(_xd_this_, "created", Long.valueOf(System.currentTimeMillis()));
    return _xd_this_;
  }

  /**
   * A reply inherits its parent's permitted group, so it is visible to the same group as the
   * comment it answers.
   */
  public static Entity constructor(String text, Long created, Entity author, Entity comment, boolean reply, Entity _this_) {
    Entity _xd_this_ = EntityOperations.equals(_this_, null) ? (Entity) DnqUtils.getCurrentTransientSession().newEntity("IssueComment") : _this_;
    BaseCommentImpl.constructor(text, created, _xd_this_);
    DirectedAssociationSemantics.setToOne(_xd_this_, "author", author);
    AggregationAssociationSemantics.setManyToOne(comment, "replies", "comment", _xd_this_);
    DirectedAssociationSemantics.setToOne(_xd_this_, "permittedGroup", AssociationSemantics.<Entity>getToOne(comment, "permittedGroup"));
    return _xd_this_;
  }

  public static Entity constructor(String text, Entity author, Entity comment, boolean reply, Entity _this_) {
    Entity _xd_this_ = EntityOperations.equals(_this_, null) ? (Entity) DnqUtils.getCurrentTransientSession().newEntity("IssueComment") : _this_;
    BaseCommentImpl.constructor(text, _xd_this_);
    DirectedAssociationSemantics.setToOne(_xd_this_, "author", author);
    // Attaches the reply on the parent's replies side, which sets its comment link.
    AggregationAssociationSemantics.setManyToOne(comment, "replies", "comment", _xd_this_);
    DirectedAssociationSemantics.setToOne(_xd_this_, "permittedGroup", AssociationSemantics.<Entity>getToOne(comment, "permittedGroup"));
    return _xd_this_;
  }

  public static Iterable<Entity> applyPermissions(Iterable<Entity> comments) {
    // Takes a fast path when no comment in the set has a permitted group and returns the input
    // unchanged. Otherwise each comment is kept only if the current user may READ it, which also
    // applies the project permission check.
    Iterable<Entity> hasPermissions = new TreeKeepingEntityIterable(comments, "IssueComment", new QueryTree.UnaryNot(new QueryTree.LinkEqual("permittedGroup", null)));
    return (QueryOperations.isEmpty(hasPermissions) ?
        comments :
        Sequence.<Entity>fromIterable(comments).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity it) {
            return ((IssueCommentImpl) DnqUtils.getPersistentClassInstance(it, "IssueComment")).isAccessible(it);
          }
        }));
  }

  public static Iterable<Entity> applyReadPermissions(Iterable<Entity> comments, Entity user) {
    // Comments the user wrote are always included through the union at the end, whatever their
    // project or group.
    Iterable<Entity> auth = new TreeKeepingEntityIterable(comments, "IssueComment", new QueryTree.LinkEqual("author", user));
    Iterable<Entity> projects = ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getProjects(PermissionImpl.READ_COMMENT, user);
    // Picks a strategy from the ratio of permitted projects to all projects. With all projects
    // permitted the input is kept. With 3 of 10 permitted, since 3 < 10/2 = 5, one query per
    // permitted project is unioned. With 7 of 10 permitted, the comments of the 3 other projects
    // are excluded. Integer division means 4 of 9 takes the exclude path, since 9/2 = 4.
    int projectsCount = QueryOperations.getSize(new TreeKeepingEntityIterable(null, "Project", new QueryTree.GetAll()));
    int projectsPermittedCount = QueryOperations.getSize(projects);
    Iterable<Entity> projectComments = null;
    if (projectsPermittedCount == projectsCount) {
      projectComments = comments;
    } else if (projectsPermittedCount < projectsCount / 2) {
      projectComments = new StaticTypedIterableDecorator("IssueComment", EntityIterableBase.EMPTY);
      for (Entity p : Sequence.fromIterable(projects)) {
        projectComments = QueryOperations.union(projectComments, new TreeKeepingEntityIterable(comments, "IssueComment", new QueryTree.LinkEqual("project", p)));
      }
    } else {
      projectComments = comments;
      for (Entity p : Sequence.fromIterable(QueryOperations.exclude(new TreeKeepingEntityIterable(null, "Project", new QueryTree.GetAll()), projects))) {
        projectComments = QueryOperations.exclude(projectComments, new TreeKeepingEntityIterable(null, "IssueComment", new QueryTree.LinkEqual("project", p)));
      }
    }
    // Comments of each group the user does not belong to are removed. Comments with no permitted
    // group are never excluded here.
    Iterable<Entity> groups = new TreeKeepingEntityIterable(null, "UserGroup", new QueryTree.GetAll());
    Iterable<Entity> groupComments = projectComments;
    for (Entity g : groups) {
      if (!(((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).isInGroup(g, user))) {
        groupComments = QueryOperations.exclude(groupComments, new TreeKeepingEntityIterable(null, "IssueComment", new QueryTree.LinkEqual("permittedGroup", g)));
      }
    }
    return QueryOperations.union(auth, groupComments);
  }

  public static Iterable<Entity> whereCommentedBy(Iterable<Entity> issues, Entity author) {
    // A search for someone else's comments is filtered by what the current user may read. The
    // user's own comments are taken unfiltered.
    Iterable<Entity> binComments = new TreeKeepingEntityIterable(null, "IssueComment", new QueryTree.LinkEqual("author", author));
    if (!(EntityOperations.equals(author, CurrentUserResidence.getResident()))) {
      binComments = IssueCommentImpl.applyReadPermissions(binComments, CurrentUserResidence.getResident());
    }
    // Reduces the comments to their distinct thread issues, then keeps only the given issues that
    // appear among them.
    Iterable<Entity> binProjects = QueryOperations.selectDistinct(binComments, "threadIssue");
    return QueryOperations.intersect(issues, binProjects);
  }

  public static boolean isCommentedBy(Entity issue, Entity author) {
    return QueryOperations.contains(getCommenters(issue), author);
  }

  public static Iterable<Entity> getCommenters(Entity issue) {
    Iterable<Entity> commenters = new TreeKeepingEntityIterable(null, "IssueComment", new QueryTree.LinkEqual("threadIssue", issue));
    // Returns the distinct authors of every comment in the issue's thread, with no permission or
    // deleted-flag filtering.
    commenters = QueryOperations.selectDistinct(commenters, "author");
    return commenters;
  }

  public static Iterable<Entity> whereCommentedAt(Iterable<Entity> issues, Entity period) {
    // Unlike whereCommentedBy, read permissions are applied even when the current user wrote the
    // comments.
    Iterable<Entity> binComments = new TreeKeepingEntityIterable(null, "IssueComment", new QueryTree.GetAll());
    binComments = ((DatePeriodImpl) DnqUtils.getPersistentClassInstance(period, "DatePeriod")).filterByCommented(binComments, period);
    binComments = IssueCommentImpl.applyReadPermissions(binComments, CurrentUserResidence.getResident());
    Iterable<Entity> binProjects = QueryOperations.selectDistinct(binComments, "threadIssue");
    return QueryOperations.intersect(issues, binProjects);
  }

  public static boolean isCommentedAt(Entity issue, final Entity period) {
    Iterable<Entity> binComments = new TreeKeepingEntityIterable(null, "IssueComment", new QueryTree.LinkEqual("threadIssue", issue));
    binComments = ((DatePeriodImpl) DnqUtils.getPersistentClassInstance(period, "DatePeriod")).filterByCommented(binComments, period);
    // Checks each comment in the period with isAccessible instead of applyReadPermissions. The
    // result is true if any such comment is readable by the current user.
    return !(QueryOperations.isEmpty(Sequence.<Entity>fromIterable(binComments).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return ((IssueCommentImpl) DnqUtils.getPersistentClassInstance(it, "IssueComment")).isAccessible(it);
      }
    })));
  }
}
