/*
 * Implements the behaviour of issue entities for the entity store: summary, description,
 * numbering, links, comments, votes, tags, attachments, watchers, permissions and history merging.
 * Each instance method takes the issue entity as its last argument (`_this` or `issue`). Calls
 * between methods go through `DnqUtils.getPersistentClassInstance(..., "Issue")` rather than plain
 * `this` calls. The constructors create an issue and run `init`, which sets defaults and leaves
 * `numberInProject` at 0. `executeBeforeFlushTrigger` then keeps numbering, subsystem and assignee
 * defaults, resolved dates and fixed-in builds consistent on each save. The static side resolves
 * text ids such as "ABC-12" through a shared cache, and a thread-local flag lets callers suppress
 * the updated/updatedBy stamping.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.core.dataStructures.ObjectCache;
import com.jetbrains.teamsys.database.BasePersistentClass;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.EntityId;
import com.jetbrains.teamsys.database.TransientEntity;
import com.jetbrains.teamsys.database.exceptions.ConstraintsValidationException;
import com.jetbrains.teamsys.database.exceptions.UserConstraintValidationException;
import com.jetbrains.teamsys.database.impl.iterate.EntityIterableBase;
import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jetbrains.charisma.admin.JiraIntegrationSettingsImpl;
import jetbrains.charisma.main.CharismaLicenseChecker;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.watchFolder.RuleType;
import jetbrains.charisma.smartui.watchFolder.WatchRuleImpl;
import jetbrains.charisma.wiki.CharismaWikiProcessor;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.backports.LinkedList;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.SortOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.url.UrlUtil;

/**
 * Holds no per-issue state: the only fields are static, and every method reads and writes the
 * entity it is given.
 */
public class IssueImpl extends BasePersistentClass {
  /**
   * Maps text ids such as "ABC-12" to entity ids. It is created lazily by `getIssueIdCache`, and
   * every read or write of it elsewhere happens inside `synchronized` on the cache object itself.
   */
  private static ObjectCache<String, EntityId> issueIdCache = null;
  /**
   * Guards only the one-time creation of `issueIdCache` in `getIssueIdCache`; lookups lock the
   * cache instance instead.
   */
  private static final Object issueIdCacheSyncObject = new Object();

  /**
   * Per-thread switch read by `isUpdateEnabled`. No value or `FALSE` means stamping is enabled,
   * and `TRUE` means `update` and `saveHistoryCallback` skip their timestamps on that thread.
   */
  private static final ThreadLocal<Boolean> DISABLE_UPDATE = new ThreadLocal<Boolean>();

  /**
   * Hands this instance to `DnqUtils` under the type name "Issue", the same name every dispatch
   * call in this class uses to find it again.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance("Issue", this);
  }

  @Override
  public boolean isPropertyRequired(String propertyName, Entity t) {
    if (((String)propertyName).equals("numberInProject")) {
      return !(((IssueImpl)DnqUtils.getPersistentClassInstance(t, "Issue")).isDraft(t));
    } else if (((String)propertyName).equals("summary")) {
      return !(((TransientEntity)t).isTemporary()) && !(((IssueImpl)DnqUtils.getPersistentClassInstance(t, "Issue")).isDraft(t));
    }
    return false;
  }

  @Override
  public void destructor(Entity t) {
    super.destructor(t);
  }

  @Override
  public boolean evaluateSaveHistoryCondition(final Entity issue) {
    return !(((IssueImpl)DnqUtils.getPersistentClassInstance(issue, "Issue")).isDraft(issue)) && Sequence.fromIterable(AssociationSemantics.getRemovedLinks(((TransientEntity)issue), "draftOwner")).isEmpty() && !(EntityOperations.equals(CurrentUserResidence.getResident(), null));
  }

  @Override
  public void saveHistoryCallback(final Entity issue) {
    final Entity currentUser = CurrentUserResidence.getResident();
    if (!(EntityOperations.equals(currentUser, null)) && IssueImpl.isUpdateEnabled()) {
      PrimitiveAssociationSemantics.set((Entity)issue, "historyUpdated", System.currentTimeMillis());
      DirectedAssociationSemantics.setToOne(issue, "historyUpdatedBy", currentUser);
    }
  }

  @Override
  public void executeBeforeFlushTrigger(Entity t) {
    final Entity issue = t;
    // These three flags are read once before any field is changed below, so later steps see the
    // state the caller left, not the one this trigger produces.
    boolean isIssueNew = (((TransientEntity)issue)).isNew();
    boolean isOrWasMovedToProjectWithNum = EntityOperations.hasChanges(((TransientEntity)issue), "project");
    boolean isInDraftStage = !(EntityOperations.equals(AssociationSemantics.getToOne(issue, "draftOwner"), null));
    if (isOrWasMovedToProjectWithNum) {
      // New issues skip the move cleanup, because `init` already took the subsystem and other
      // defaults from the project they were created in.
      if (!(isIssueNew)) {
        ((IssueImpl)DnqUtils.getPersistentClassInstance(issue, "Issue")).clearFieldsOnMovedIssue(issue);
        // Drafts are not numbered on a move; they receive their number later through the
        // `numberInProject == 0` branch when they are published.
        if (!(isInDraftStage)) {
          ((IssueImpl)DnqUtils.getPersistentClassInstance(issue, "Issue")).assignIssueNumberToMovedIssue(issue);
        }
      }
      // The flag becomes true as soon as the issue has at least one entry in `comments`. Only then
      // does the second loop also re-home every comment whose `threadIssue` is this issue.
      boolean hasCommentWithEmptyThreadIssueBeforeAssigned = false;
      // Each comment's `project` is pointed at the issue's current project, so comments follow the
      // issue into its new project.
      for(Entity it : new StaticTypedIterableDecorator("IssueComment", AssociationSemantics.getToMany(issue, "comments"))) {
        DirectedAssociationSemantics.setToOne(it, "project", AssociationSemantics.getToOne(issue, "project"));
        hasCommentWithEmptyThreadIssueBeforeAssigned = true;
      }
      if (hasCommentWithEmptyThreadIssueBeforeAssigned) {
        // also move the comments that have this issue as their thread issue
        for(Entity it : new TreeKeepingEntityIterable(null, "IssueComment", new QueryTree.LinkEqual("threadIssue", issue))) {
          DirectedAssociationSemantics.setToOne(it, "project", AssociationSemantics.getToOne(issue, "project"));
        }
      }
    }
    // For drafts, the assignee defaults to the subsystem's `defaultAssignee` in two cases: the
    // issue is new with no assignee, or the subsystem changed while the assignee did not. It
    // applies only when a subsystem is set. For example, switching a draft's subsystem without
    // touching the assignee replaces the assignee with the new subsystem's default.
    if (isInDraftStage) {
      if (((isIssueNew && EntityOperations.equals(AssociationSemantics.getToOne(issue, "assignee"), null)) || (EntityOperations.hasChanges(((TransientEntity)issue), "subsystem") && !(EntityOperations.hasChanges(((TransientEntity)issue), "assignee")))) && !(EntityOperations.equals(AssociationSemantics.getToOne(issue, "subsystem"), null))) {
        DirectedAssociationSemantics.setToOne(issue, "assignee", AssociationSemantics.getToOne(AssociationSemantics.getToOne(issue, "subsystem"), "defaultAssignee"));
      }
    } else {
      // A number of 0 is the marker `init` leaves for "not numbered yet". A new non-draft issue,
      // or a draft whose `draftOwner` just changed (its publication), gets the project's next
      // number here. Moved issues were already numbered above, so they are nonzero and skipped.
      if ((isIssueNew || EntityOperations.hasChanges(((TransientEntity)issue), "draftOwner")) && ((Long)PrimitiveAssociationSemantics.get((Entity)issue, "numberInProject", Long.class, null)).longValue() == 0) {
        ((IssueImpl)DnqUtils.getPersistentClassInstance(issue, "Issue")).resetNumberInProject(issue);
      }
    }
    boolean changed = EntityOperations.hasChanges(((TransientEntity)issue), "state");
    boolean isResolved = ((IssueImpl)DnqUtils.getPersistentClassInstance(issue, "Issue")).isResolved(issue);
    // "Was resolved" is judged from the stored `resolved` timestamp, not from the previous state.
    // The date is therefore set once on entering a resolved state and cleared once on leaving it.
    boolean wasResolved = !(DateTimeOperations.isNull((Long)PrimitiveAssociationSemantics.get((Entity)issue, "resolved", null)));
    if (changed) {
      // On a change between two resolved states, the timestamp is already non-null, so the first
      // resolution date is kept.
      if (isResolved) {
        if (!(wasResolved)) {
          ((IssueImpl)DnqUtils.getPersistentClassInstance(issue, "Issue")).resetResolvedDate(issue);
        }
      } else {
        // Leaving a resolved state clears both the resolved date and the fixed-in build, through
        // `clearResolvedDateAndBuild`.
        if (wasResolved) {
          ((IssueImpl)DnqUtils.getPersistentClassInstance(issue, "Issue")).clearResolvedDateAndBuild(issue);
        }
      }
      // When the state becomes DUPLICATE, this reads `fixedInBuild` from the issue returned by
      // `getDuplicates`. It then adds this issue to that build's `fixedIssues`, so the duplicate
      // shares the build of the issue it duplicates.
      if (EntityOperations.equals(AssociationSemantics.getToOne(issue, "state"), IssueStateImpl.DUPLICATE)) {
        Entity duplicatedIssue = AssociationSemantics.getToOne(((IssueImpl)DnqUtils.getPersistentClassInstance(issue, "Issue")).getDuplicates(issue), "fixedInBuild");
        UndirectedAssociationSemantics.setManyToOne(duplicatedIssue, "fixedIssues", "fixedInBuild", issue);
      }
    }
    if (EntityOperations.hasChanges(((TransientEntity)issue), "fixedInBuild")) {
      Entity fixedInBuild = AssociationSemantics.getToOne(issue, "fixedInBuild");
      // all duplicates should be fixed in the same build
      List<Entity> pendingProcessing = ListSequence.fromListWithValues(new LinkedList<Entity>(), ((IssueImpl)DnqUtils.getPersistentClassInstance(issue, "Issue")).getDuplicatedBy(issue));
      while (!(QueryOperations.isEmpty(pendingProcessing))) {
        Entity i = ListSequence.fromList(pendingProcessing).removeElementAt(0);
        if (!(EntityOperations.equals(AssociationSemantics.getToOne(i, "fixedInBuild"), fixedInBuild))) {
          UndirectedAssociationSemantics.setManyToOne(fixedInBuild, "fixedIssues", "fixedInBuild", i);
          ListSequence.fromList(pendingProcessing).addSequence(Sequence.fromIterable(((IssueImpl)DnqUtils.getPersistentClassInstance(i, "Issue")).getDuplicatedBy(i)));
        }
      }
    }
    // The updated stamp is skipped for new issues, which `init` already stamped. It is also
    // skipped when only the listed bookkeeping fields changed. For example, adding a tag or a vote
    // alone leaves `updated` and `updatedBy` untouched.
    if (!(isIssueNew) && EntityOperations.hasChangesExcepting(((TransientEntity)issue), new String[]{"historyUpdated", "historyUpdatedBy", "projectTrace", "tags", "taggedByView", "updated", "updatedBy", "notifications", "voters", "votes"})) {
      ((IssueImpl)DnqUtils.getPersistentClassInstance(issue, "Issue")).update(issue);
    }
  }

  /**
   * Returns an existing issue to a blank state close to what `init` produces. Attachment and link
   * entities are deleted, not just detached, and `created` is reset to the current time.
   */
  public void clear(Entity t) {
    final Entity issue = t;

    ((IssueImpl)DnqUtils.getPersistentClassInstance(issue, "Issue")).clearSummaryAndDescription(issue);

    UndirectedAssociationSemantics.clearManyToMany(issue, "affectsVersions", "affectsIssues");
    DirectedAssociationSemantics.setToOne(issue, "assignee", null);
    // remove the attachments
    Sequence.fromIterable(new StaticTypedIterableDecorator("IssueAttachment", AssociationSemantics.getToMany(issue, "attachments"))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        DirectedAssociationSemantics.removeToMany(issue, "attachments", it);
        EntityOperations.remove(it);
      }
    });
    // clear comments
    AggregationAssociationSemantics.clearOneToMany(issue, "comments");
    PrimitiveAssociationSemantics.set(issue, "created", System.currentTimeMillis());
    UndirectedAssociationSemantics.clearManyToMany(issue, "fixVersions", "fixIssues");
    // Passing null as the build detaches the issue from whatever build listed it in `fixedIssues`.
    UndirectedAssociationSemantics.setManyToOne(null, "fixedIssues", "fixedInBuild", issue);
    Sequence.fromIterable(new StaticTypedIterableDecorator("IssueLink", AssociationSemantics.getToMany(issue, "issueLinks2"))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        DirectedAssociationSemantics.removeToMany(issue, "issueLinks2", it);
        EntityOperations.remove(it);
      }
    });
    UndirectedAssociationSemantics.clearManyToMany(issue, "tags", "issues");
    // Unlike `init`, which takes the first `IssueType` found, `clear` looks up the BUG type
    // explicitly.
    DirectedAssociationSemantics.setToOne(issue, "type", IssueTypeImpl.findType(IssueTypeImpl.BUG));
    DirectedAssociationSemantics.setToOne(issue, "priority", IssuePriorityImpl.NORMAL);
    DirectedAssociationSemantics.setToOne(issue, "state", IssueStateImpl.SUBMITTED);
    // Reads the current project's `defaultSubsystem`, so the issue must already belong to a
    // project.
    DirectedAssociationSemantics.setToOne(issue, "subsystem", AssociationSemantics.getToOne(AssociationSemantics.getToOne(issue, "project"), "defaultSubsystem"));
    DirectedAssociationSemantics.setToOne(issue, "permittedGroup", null);
    // Iterates every `CustomFieldPrototype` in the store, not only those used by the issue's
    // project, and sets each value to null for this issue.
    Sequence.fromIterable(new TreeKeepingEntityIterable(null, "CustomFieldPrototype", new QueryTree.GetAll())).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        ((CustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(it, "CustomFieldPrototype")).setValue(issue, null, it);
      }
    });
  }

  /**
   * Nulls both fields. `setBlobWithFixedNewlines` is the same helper the other description writers
   * in this class use.
   */
  public void clearSummaryAndDescription(final Entity issue) {
    PrimitiveAssociationSemantics.set(issue, "summary", null, String.class);
    PrimitiveAssociationSemantics.setBlobWithFixedNewlines(issue, "description", null);
  }

  /**
   * Initialises a freshly created issue. It enforces the licensed issue count first, then sets
   * defaults. It leaves `numberInProject` at 0 so `executeBeforeFlushTrigger` can assign the real
   * number when the issue is flushed as a non-draft.
   */
  private void init(Entity reporter, Entity assignee, Entity project, Entity _this) {
    // The limit check and the count run under one lock on `CharismaLicenseChecker.class`, so
    // concurrent creations in this process do their checks one at a time.
    synchronized (CharismaLicenseChecker.class) {
      final long permittedIssues = CharismaLicenseChecker.getIssueCount();
      // `Long.MAX_VALUE` means "no limit" and skips the count query entirely. Otherwise, creation
      // fails once the total number of `Issue` entities has reached the limit. For example, with a
      // limit of 100 and 100 existing issues, the call throws.
      if (permittedIssues != Long.MAX_VALUE && QueryOperations.getSize(new TreeKeepingEntityIterable(null, "Issue", new QueryTree.GetAll())) >= permittedIssues) {
        // The exception carries the entity when there is one; only when `_this` is null is it
        // built without an entity.
        throw EntityOperations.equals(_this, null) ?
          new ConstraintsValidationException(new UserConstraintValidationException("Can't create issue due to license restrictions."))
          :
          new ConstraintsValidationException(new UserConstraintValidationException("Can't create issue due to license restrictions.", ((TransientEntity)_this)));
      }
    }
    // Empty strings, not null, so a new issue starts with a defined summary and description.
    PrimitiveAssociationSemantics.set(_this, "summary", "", String.class);
    PrimitiveAssociationSemantics.setBlobWithFixedNewlines(_this, "description", "");
    PrimitiveAssociationSemantics.set(_this, "created", System.currentTimeMillis());
    DirectedAssociationSemantics.setToOne(_this, "priority", IssuePriorityImpl.NORMAL);
    DirectedAssociationSemantics.setToOne(_this, "state", IssueStateImpl.SUBMITTED);
    // The type becomes whichever `IssueType` the query returns first.
    DirectedAssociationSemantics.setToOne(_this, "type", QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "IssueType", new QueryTree.GetAll())));
    DirectedAssociationSemantics.setToOne(_this, "reporter", reporter);
    DirectedAssociationSemantics.setToOne(_this, "assignee", assignee);
    // Without an explicit project, the issue goes to the current user's preferred project from
    // `getInitialProject`, which may itself be null.
    if (EntityOperations.equals(project, null)) {
      AggregationAssociationSemantics.setManyToOne(((IssueImpl)DnqUtils.getPersistentClassInstance(_this, "Issue")).getInitialProject(_this), "issues", "project", _this);
    } else {
      AggregationAssociationSemantics.setManyToOne(project, "issues", "project", _this);
    }
    // This must follow the project assignment above, because the subsystem default is read from
    // the project just set.
    DirectedAssociationSemantics.setToOne(_this, "subsystem", AssociationSemantics.getToOne(AssociationSemantics.getToOne(_this, "project"), "defaultSubsystem"));
    PrimitiveAssociationSemantics.set(_this, "votes", 0, Integer.class);
    // Zero is the "not yet numbered" marker tested in `executeBeforeFlushTrigger` and shown as
    // "???" by `appendId`.
    PrimitiveAssociationSemantics.set(_this, "numberInProject", 0, Long.class);
    ((IssueImpl)DnqUtils.getPersistentClassInstance(_this, "Issue")).update(_this);

    // the creation counts as the first history update
    PrimitiveAssociationSemantics.set(_this, "historyUpdated", System.currentTimeMillis());
    // history updated by the same user as the update above
    DirectedAssociationSemantics.setToOne(_this, "historyUpdatedBy", AssociationSemantics.getToOne(_this, "updatedBy"));
  }

  /**
   * Picks the project from the current user's profile: `filterProject` if set, otherwise the
   * project of the profile's `lastCreated` issue. If the user lacks CREATE_ISSUE there, it uses
   * the first project where they have it. It returns null if the user has no such project.
   */
  public Entity getInitialProject(final Entity issue) {
    Entity p = EntityOperations.equals(AssociationSemantics.getToOne(AssociationSemantics.getToOne(CurrentUserResidence.getResident(), "profile"), "filterProject"), null) ? AssociationSemantics.getToOne(AssociationSemantics.getToOne(AssociationSemantics.getToOne(CurrentUserResidence.getResident(), "profile"), "lastCreated"), "project") : AssociationSemantics.getToOne(AssociationSemantics.getToOne(CurrentUserResidence.getResident(), "profile"), "filterProject");
    if (!(((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_ISSUE, p, CurrentUserResidence.getResident()))) {
      p = QueryOperations.getFirst(((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getProjects(PermissionImpl.CREATE_ISSUE, CurrentUserResidence.getResident()));
    }
    return p;
  }

  /**
   * Produces the short text id, for example "ABC-12", or "ABC-???" when the issue has no number
   * yet (as for drafts).
   */
  public String getId(Entity _this) {
    StringBuilder buf = new StringBuilder();
    ((IssueImpl)DnqUtils.getPersistentClassInstance(_this, "Issue")).appendId(buf, _this);
    return buf.toString();
  }

  /**
   * Builds "<id>: <summary>", for example "ABC-12: Crash on start". The buffer is sized as the
   * summary length plus 16 characters for the id and separator.
   */
  public String getTitle(Entity _this) {
    final String summary = (String)PrimitiveAssociationSemantics.get(_this, "summary", String.class, null);
    final int summaryLength = StringUtils.isEmpty(summary) ? 0 : summary.length();
    final StringBuilder buf = new StringBuilder(summaryLength + 16);
    ((IssueImpl)DnqUtils.getPersistentClassInstance(_this, "Issue")).appendId(buf, _this);
    buf.append(": ");
    buf.append(summary);
    return buf.toString();
  }

  /**
   * Truncates the raw description to `maxLen` characters before wiki processing. For example, with
   * `maxLen` 100 a 250-character description is cut to its first 100 characters, and any markup
   * split by the cut is processed as it stands.
   */
  public String getWikiDescription(int maxLen, Entity _this) {
    String description = PrimitiveAssociationSemantics.getBlobAsString(_this, "description") == null ? "" : PrimitiveAssociationSemantics.getBlobAsString(_this, "description");
    description = description.length() > maxLen ? description.substring(0, maxLen) : description;
    description = CharismaWikiProcessor.getInstance().createProcessor(description).processSafe();
    return description;
  }

  /**
   * Stamps `updated` and `updatedBy` with the current time and user. It is a no-op without a
   * current user or when this thread disabled stamping through `setUpdateEnable(false)`.
   */
  public void update(Entity _this) {
    final Entity currentUser = CurrentUserResidence.getResident();
    if (!(EntityOperations.equals(currentUser, null)) && IssueImpl.isUpdateEnabled()) {
      PrimitiveAssociationSemantics.set(_this, "updated", System.currentTimeMillis());
      DirectedAssociationSemantics.setToOne(_this, "updatedBy", currentUser);
    }
  }

  /**
   * Issues that never got a history stamp fall back to their `updated` time, so `getMergedHistory`
   * always has a time to compare.
   */
  public Long getHistoryUpdated(Entity _this) {
    Long result = (Long)PrimitiveAssociationSemantics.get(_this, "historyUpdated", null);
    return DateTimeOperations.isNull(result) ? (Long)PrimitiveAssociationSemantics.get(_this, "updated", null) : result;
  }

  /**
   * Same fallback for the author: `historyUpdatedBy` if set, otherwise `updatedBy`.
   */
  public Entity getHistoryUpdatedBy(Entity _this) {
    Entity updatedBy = AssociationSemantics.getToOne(_this, "historyUpdatedBy");
    return EntityOperations.equals(updatedBy, null) ? AssociationSemantics.getToOne(_this, "updatedBy") : updatedBy;
  }

  /**
   * Uses `updated` when present and `created` otherwise.
   */
  public Long getPubDate(Entity _this) {
    return DateTimeOperations.isNull((Long)PrimitiveAssociationSemantics.get(_this, "updated", null)) ? (Long)PrimitiveAssociationSemantics.get(_this, "created", null) : (Long)PrimitiveAssociationSemantics.get(_this, "updated", null);
  }

  public boolean isCritical(Entity _this) {
    // Both CRITICAL and SHOW_STOPPER priorities count as critical.
    return EntityOperations.equals(AssociationSemantics.getToOne(_this, "priority"), IssuePriorityImpl.CRITICAL) || EntityOperations.equals(AssociationSemantics.getToOne(_this, "priority"), IssuePriorityImpl.SHOW_STOPPER);
  }

  public boolean isResolved(Entity _this) {
    // Resolution is decided by the issue's state entity, so which states count as resolved is
    // defined by `IssueStateImpl`.
    return ((IssueStateImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(_this, "state"), "IssueState")).isResolved(AssociationSemantics.getToOne(_this, "state"));
  }

  public boolean hasAttachments(Entity _this) {
    // Checks only whether a first element exists, which avoids counting the attachments.
    return (!(EntityOperations.equals(QueryOperations.getFirst(new StaticTypedIterableDecorator("IssueAttachment", AssociationSemantics.getToMany(_this, "attachments"))), null)));
  }

  public Iterable<Entity> getPossibleTagViewsToAddIssueTo(Entity _this) {
    // Starts from every tag view under the view root and removes those already listed in this
    // issue's `taggedByView`.
    return QueryOperations.exclude(((IssueViewRootImpl)DnqUtils.getPersistentClassInstance(IssueViewRootImpl.getRoot(), "IssueViewRoot")).getAllTagViews(IssueViewRootImpl.getRoot()), new StaticTypedIterableDecorator("IssueViewWithTags", AssociationSemantics.getToMany(_this, "taggedByView")));
  }

  public Iterable<Entity> getTaggedByViews(Entity _this) {
    // Filters `taggedByView` down to views the current user may READ.
    return Sequence.fromIterable(new StaticTypedIterableDecorator("IssueViewWithTags", AssociationSemantics.getToMany(_this, "taggedByView"))).where(new IWhereFilter <Entity>() {
      public boolean accept(Entity it) {
        return ((IssueViewImpl)DnqUtils.getPersistentClassInstance(it, "IssueView")).isAccessible(OperationImpl.READ, it);
      }
    });
  }

  public int getTaggedByViewsCount(Entity _this) {
    // Counts only the READ-accessible views, not the raw `taggedByView` association.
    return QueryOperations.getSize(((IssueImpl)DnqUtils.getPersistentClassInstance(_this, "Issue")).getTaggedByViews(_this));
  }

  public boolean isTaggedByView(Entity view, Entity _this) {
    // Unlike `getTaggedByViews`, this checks the raw association with no permission filter.
    return QueryOperations.contains(new StaticTypedIterableDecorator("IssueViewWithTags", AssociationSemantics.getToMany(_this, "taggedByView")), view);
  }

  public boolean isAccessible(Entity op, Entity _this) {
    // Checks access for the current user.
    return ((IssueImpl)DnqUtils.getPersistentClassInstance(_this, "Issue")).isAccessible(op, CurrentUserResidence.getResident(), _this);
  }

  /**
   * A null user is always refused. An issue without a project is visible only to its reporter.
   * With a project, the reporter may always UPDATE. Otherwise the user must pass the group check
   * and also hold the project permission. The group check passes when there is no
   * `permittedGroup`, when the user is the reporter, or when the user is in that group. For
   * example, a non-reporter outside a set `permittedGroup` is refused even with project
   * permission.
   */
  public boolean isAccessible(Entity op, Entity user, Entity _this) {
    if (EntityOperations.equals(user, null)) {
      return false;
    }
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(_this, "project"), null))) {
      if (EntityOperations.equals(AssociationSemantics.getToOne(_this, "reporter"), user) && EntityOperations.equals(op, OperationImpl.UPDATE)) {
        return true;
      }
      return (EntityOperations.equals(AssociationSemantics.getToOne(_this, "permittedGroup"), null) || EntityOperations.equals(AssociationSemantics.getToOne(_this, "reporter"), user) || ((UserImpl)DnqUtils.getPersistentClassInstance(user, "User")).isInGroup(AssociationSemantics.getToOne(_this, "permittedGroup"), user)) && ((UserImpl)DnqUtils.getPersistentClassInstance(user, "User")).hasPermission("Issue", op, AssociationSemantics.getToOne(_this, "project"), user);
    }
    // an issue without a project is accessible to its reporter only
    return EntityOperations.equals(user, AssociationSemantics.getToOne(_this, "reporter"));
  }

  public Entity link(boolean outward, Entity issue, Entity linkType, Entity _this) {
    // Directed link types respect `outward`: true makes this issue the source, false makes it the
    // target. Undirected types accept an existing link in either direction.
    if (((Boolean)PrimitiveAssociationSemantics.get(linkType, "directed", Boolean.class, null))) {
      if (outward) {
        return ((IssueImpl)DnqUtils.getPersistentClassInstance(_this, "Issue")).linkWithTarget(issue, linkType, _this);
      } else {
        return ((IssueImpl)DnqUtils.getPersistentClassInstance(_this, "Issue")).linkWithSource(issue, linkType, _this);
      }
    } else {
      return ((IssueImpl)DnqUtils.getPersistentClassInstance(_this, "Issue")).linkWithSourceOrTarget(issue, linkType, _this);
    }
  }

  /**
   * Reuses an existing link of the same type to the same target, so repeated calls do not create
   * duplicates. Otherwise it constructs a link with this issue as source.
   */
  public Entity linkWithTarget(Entity toIssue, Entity linkType, Entity _this) {
    Entity il = ((IssueImpl)DnqUtils.getPersistentClassInstance(_this, "Issue")).getLinkedWithTarget(toIssue, linkType, _this);
    if (EntityOperations.equals(il, null)) {
      il = IssueLinkImpl.constructor(linkType, _this, toIssue, null);
    }
    return il;
  }

  /**
   * Mirror of `linkWithTarget`: this issue becomes the target and `fromIssue` the source.
   */
  public Entity linkWithSource(Entity fromIssue, Entity linkType, Entity _this) {
    Entity il = ((IssueImpl)DnqUtils.getPersistentClassInstance(_this, "Issue")).getLinkedWithSource(fromIssue, linkType, _this);
    if (EntityOperations.equals(il, null)) {
      il = IssueLinkImpl.constructor(linkType, fromIssue, _this, null);
    }
    return il;
  }

  /**
   * A new undirected link stores the other issue as source and this issue as target. The
   * existing-link check matches either endpoint.
   */
  public Entity linkWithSourceOrTarget(Entity issue, Entity linkType, Entity _this) {
    Entity il = ((IssueImpl)DnqUtils.getPersistentClassInstance(_this, "Issue")).getLinkedWithSourceOrTarget(issue, linkType, _this);
    if (EntityOperations.equals(il, null)) {
      il = IssueLinkImpl.constructor(linkType, issue, _this, null);
    }
    return il;
  }

  public Entity getLinkedWithTarget(Entity toIssue, Entity linkType, Entity _this) {
    // Searches only this issue's own `issueLinks2`, requiring both the target and the link type to
    // match.
    return QueryOperations.getFirst(new TreeKeepingEntityIterable(new StaticTypedIterableDecorator("IssueLink", AssociationSemantics.getToMany(_this, "issueLinks2")), "IssueLink", new QueryTree.And(new QueryTree.LinkEqual("target", toIssue), new QueryTree.LinkEqual("linkType", linkType))));
  }

  public Entity getLinkedWithSource(Entity fromIssue, Entity linkType, Entity _this) {
    return QueryOperations.getFirst(new TreeKeepingEntityIterable(new StaticTypedIterableDecorator("IssueLink", AssociationSemantics.getToMany(_this, "issueLinks2")), "IssueLink", new QueryTree.And(new QueryTree.LinkEqual("source", fromIssue), new QueryTree.LinkEqual("linkType", linkType))));
  }

  public Entity getLinkedWithSourceOrTarget(Entity issue, Entity linkType, Entity _this) {
    return QueryOperations.getFirst(new TreeKeepingEntityIterable(new StaticTypedIterableDecorator("IssueLink", AssociationSemantics.getToMany(_this, "issueLinks2")), "IssueLink", new QueryTree.And(new QueryTree.Or(new QueryTree.LinkEqual("source", issue), new QueryTree.LinkEqual("target", issue)), new QueryTree.LinkEqual("linkType", linkType))));
  }

  /**
   * A link is outward when this issue is its source.
   */
  public boolean isOutward(Entity link, Entity _this) {
    return EntityOperations.equals(AssociationSemantics.getToOne(link, "source"), _this);
  }

  /**
   * Returns the opposite endpoint as a one-element sequence, or an empty sequence when the link
   * does not touch this issue. `linkCount` therefore adds 1 for each touching link and 0
   * otherwise.
   */
  public Iterable<Entity> getLinked(Entity link, Entity _this) {
    Entity source = AssociationSemantics.getToOne(link, "source");
    Entity target = AssociationSemantics.getToOne(link, "target");
    if (EntityOperations.equals(source, _this)) {
      return QueryOperations.singleton(target);
    } else if (EntityOperations.equals(target, _this)) {
      return QueryOperations.singleton(source);
    } else {
      return new StaticTypedIterableDecorator("Issue", EntityIterableBase.EMPTY);
    }
  }

  /**
   * Single-entity form of `getLinked`: null when the link does not touch this issue.
   */
  public Entity getLinkedIssue(Entity link, Entity _this) {
    Entity source = AssociationSemantics.getToOne(link, "source");
    Entity target = AssociationSemantics.getToOne(link, "target");
    if (EntityOperations.equals(source, _this)) {
      return target;
    } else if (EntityOperations.equals(target, _this)) {
      return source;
    } else {
      return null;
    }
  }

  /**
   * Collects the distinct sources of duplicate-type links whose target is this issue, meaning the
   * issues marked as duplicates of it.
   */
  public Iterable<Entity> getDuplicatedBy(final Entity issue) {
    Entity d = IssueLinkTypeImpl.getDuplicateLink();
    return QueryOperations.selectDistinct(new TreeKeepingEntityIterable(new StaticTypedIterableDecorator("IssueLink", AssociationSemantics.getToMany(issue, "issueLinks2")), "IssueLink", new QueryTree.And(new QueryTree.LinkEqual("linkType", d), new QueryTree.LinkEqual("target", issue))), "source");
  }

  /**
   * Returns the target of the first duplicate-type link where this issue is the source (the issue
   * this one duplicates), or null if there is none.
   */
  public Entity getDuplicates(final Entity issue) {
    for(Entity it : new StaticTypedIterableDecorator("IssueLink", AssociationSemantics.getToMany(issue, "issueLinks2"))) {
      if (EntityOperations.equals(AssociationSemantics.getToOne(it, "linkType"), IssueLinkTypeImpl.getDuplicateLink()) && EntityOperations.equals(AssociationSemantics.getToOne(it, "source"), issue)) {
        return AssociationSemantics.getToOne(it, "target");
      }
    }
    return null;
  }

  public boolean hasHistory(Entity _this) {
    // True when the store keeps a previous version of the entity.
    return (!(EntityOperations.equals(EntityOperations.getPreviousVersion(_this), null)));
  }

  public boolean hasComments(Entity _this) {
    // The raw `comments` emptiness check runs first and skips the permission query when there is
    // nothing to filter. Deleted comments still count here, because `getAccessibleComments` is
    // called with `exceptDeleted` false.
    return !(QueryOperations.isEmpty(new StaticTypedIterableDecorator("IssueComment", AssociationSemantics.getToMany(_this, "comments")))) && !(QueryOperations.isEmpty(((IssueImpl)DnqUtils.getPersistentClassInstance(_this, "Issue")).getAccessibleComments(false, _this)));
  }

  public boolean hasTags(Entity _this) {
    return !(QueryOperations.isEmpty(new StaticTypedIterableDecorator("IssueTag", AssociationSemantics.getToMany(_this, "tags"))));
  }

  public long getCommentsCount(Entity _this) {
    // Counts accessible comments excluding deleted ones, whereas `hasComments` includes them.
    return QueryOperations.getSize(((IssueImpl)DnqUtils.getPersistentClassInstance(_this, "Issue")).getAccessibleComments(true, _this));
  }

  public Iterable<Entity> getComments(Entity _this) {
    return ((IssueImpl)DnqUtils.getPersistentClassInstance(_this, "Issue")).getComments(true, _this);
  }

  public Iterable<Entity> getComments(boolean exceptDeleted, Entity _this) {
    Iterable<Entity> issueComments;
    // Comments are selected by their `threadIssue` link across all `IssueComment` entities, not
    // through this issue's `comments` association.
    issueComments = new TreeKeepingEntityIterable(null, "IssueComment", new QueryTree.LinkEqual("threadIssue", _this));
    if (exceptDeleted) {
      // The filter is "not deleted == TRUE", so comments whose `deleted` flag was never set are
      // kept.
      issueComments = new TreeKeepingEntityIterable(issueComments, "IssueComment", new QueryTree.UnaryNot(new QueryTree.PropertyEqual("deleted", Boolean.TRUE)));
    }
    return issueComments;
  }

  public Iterable<Entity> getAccessibleComments(final boolean exceptDeleted, Entity _this) {
    Iterable<Entity> issueComments = ((IssueImpl)DnqUtils.getPersistentClassInstance(_this, "Issue")).getComments(exceptDeleted, _this);
    // Without IssueComment READ permission in the issue's project, the user sees only comments
    // they wrote. Otherwise `IssueCommentImpl.applyPermissions` decides.
    if (!(((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission("IssueComment", OperationImpl.READ, AssociationSemantics.getToOne(_this, "project"), CurrentUserResidence.getResident()))) {
      return new TreeKeepingEntityIterable(issueComments, "IssueComment", new QueryTree.LinkEqual("author", CurrentUserResidence.getResident()));
    }
    return IssueCommentImpl.applyPermissions(issueComments);
  }

  public Iterable<Entity> getAccessibleCommentsPlainList(Entity _this) {
    // Defaults to ascending order.
    return ((IssueImpl)DnqUtils.getPersistentClassInstance(_this, "Issue")).getAccessibleCommentsPlainList(true, _this);
  }

  public Iterable<Entity> getAccessibleCommentsPlainList(boolean asc, Entity _this) {
    // Sorts by the `created` timestamp and includes deleted comments, since `exceptDeleted` is
    // passed as false.
    return SortOperations.sort("IssueComment", "created", ((IssueImpl)DnqUtils.getPersistentClassInstance(_this, "Issue")).getAccessibleComments(false, _this), SortOperations.toComparator(new ISelector<Entity, Comparable>() {
        public Comparable select(Entity it) {
          return ((Long)PrimitiveAssociationSemantics.get(it, "created", null));
        }
      }), asc);
  }

  public Iterable<Entity> getLinks(Entity _this) {
    // Orders links by the name of their link type, ascending.
    return SortOperations.sort("IssueLinkType", "name", "IssueLink", "linkType", new StaticTypedIterableDecorator("IssueLink", AssociationSemantics.getToMany(_this, "issueLinks2")), SortOperations.toComparator(new ISelector<Entity, Comparable>() {
      public Comparable select(Entity it) {
        return (String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(it, "linkType"), "name", String.class, null);
      }
    }), true);
  }

  /**
   * Outward links contribute their targets and inward links their sources. The union gives every
   * issue linked to this one in either direction.
   */
  public Iterable<Entity> getLinkedIssues(Entity _this) {
    Iterable<Entity> outward = QueryOperations.selectDistinct(new TreeKeepingEntityIterable(new StaticTypedIterableDecorator("IssueLink", AssociationSemantics.getToMany(_this, "issueLinks2")), "IssueLink", new QueryTree.LinkEqual("source", _this)), "target");
    Iterable<Entity> inward = QueryOperations.selectDistinct(new TreeKeepingEntityIterable(new StaticTypedIterableDecorator("IssueLink", AssociationSemantics.getToMany(_this, "issueLinks2")), "IssueLink", new QueryTree.LinkEqual("target", _this)), "source");
    return QueryOperations.union(outward, inward);
  }

  public Iterable<Entity> getPossibleProjects(Entity _this) {
    // A new issue may be placed in projects where the user can CREATE_ISSUE; an existing one in
    // projects where they can UPDATE_ISSUE.
    if (((TransientEntity)_this).isNew()) {
      return ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getProjects(PermissionImpl.CREATE_ISSUE, CurrentUserResidence.getResident());
    } else {
      return ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getProjects(PermissionImpl.UPDATE_ISSUE, CurrentUserResidence.getResident());
    }
  }

  public String getAffectedVersionsAsString(Entity _this) {
    // Sorts affected versions by `releaseDate` with the same boolean flag that
    // `getAccessibleCommentsPlainList` passes as `asc`, here false. An empty set yields "No
    // affected versions".
    return ((IssueImpl)DnqUtils.getPersistentClassInstance(_this, "Issue")).getVersionsAsString(SortOperations.sort("Version", "releaseDate", new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany(_this, "affectsVersions")), SortOperations.toComparator(new ISelector<Entity, Comparable>() {
      public Comparable select(Entity it) {
        return ((Long)PrimitiveAssociationSemantics.get(it, "releaseDate", null));
      }
    }), false), "No affected versions", _this);
  }

  public String getFixedVersionsAsString(Entity _this) {
    // Same as the affected list but over `fixVersions`, with "No fix versions" for an empty set.
    return ((IssueImpl)DnqUtils.getPersistentClassInstance(_this, "Issue")).getVersionsAsString(SortOperations.sort("Version", "releaseDate", new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany(_this, "fixVersions")), SortOperations.toComparator(new ISelector<Entity, Comparable>() {
      public Comparable select(Entity v) {
        return ((Long)PrimitiveAssociationSemantics.get(v, "releaseDate", null));
      }
    }), false), "No fix versions", _this);
  }

  /**
   * Joins version names with ", " in the given order, for example "2.0, 1.1". A version without a
   * name shows as "<no version>", and an empty sequence returns `defaultString`.
   */
  private String getVersionsAsString(Iterable<Entity> versions, String defaultString, Entity _this) {
    String versionsAsString;
    if (!(QueryOperations.isEmpty(versions))) {
      StringBuilder sb = new StringBuilder();
      boolean first = true;
      for(Entity it : versions) {
        if (first) {
          first = false;
        } else {
          sb.append(", ");
        }
        sb.append((String)PrimitiveAssociationSemantics.get(it, "name", String.class, "<no version>"));
      }
      versionsAsString = sb.toString();
    } else {
      versionsAsString = defaultString;
    }
    return versionsAsString;
  }

  public String getJIRAUri(Entity _this) {
    // Calls the suffixed form with an empty suffix.
    return ((IssueImpl)DnqUtils.getPersistentClassInstance(_this, "Issue")).getJIRAUri(StringUtils.EMPTY, _this);
  }

  /**
   * Returns null when the issue has no `jiraId`, when no integration settings entity exists, or
   * when its `jiraUrl` is unset. One trailing slash on the URL is dropped so "/browse/" is not
   * doubled. The id comes from the first `projectTrace` key if there is one, otherwise from this
   * issue's own id. The result ends with "?disableRedirect" followed by `urlSuffix`.
   */
  public String getJIRAUri(String urlSuffix, Entity _this) {
    final String numInJIRA = (String)PrimitiveAssociationSemantics.get(_this, "jiraId", String.class, null);
    if (numInJIRA == null) {
      return null;
    }
    final Entity jis = JiraIntegrationSettingsImpl.getInstanceDontCreate();
    if (EntityOperations.equals(jis, null)) {
      return null;
    }
    String sjiraUrl = (String)PrimitiveAssociationSemantics.get(jis, "jiraUrl", String.class, null);
    if (sjiraUrl == null) {
      return null;
    }
    final StringBuilder sb = new StringBuilder();
    if (!(sjiraUrl.endsWith("/"))) {
      sb.append(sjiraUrl);
    } else {
      sb.append(sjiraUrl.substring(0, sjiraUrl.length() - 1));
    }
    sb.append("/browse/");
    Entity firstKey = QueryOperations.getFirst(new StaticTypedIterableDecorator("IssueKey", AssociationSemantics.getToMany(_this, "projectTrace")));
    if (EntityOperations.equals(firstKey, null)) {
      ((IssueImpl)DnqUtils.getPersistentClassInstance(_this, "Issue")).appendId(sb, _this);
    } else {
      ((IssueKeyImpl)DnqUtils.getPersistentClassInstance(firstKey, "IssueKey")).appendId(sb, firstKey);
    }
    sb.append("?disableRedirect");
    sb.append(urlSuffix);
    return sb.toString();
  }

  public String getUrl(Entity cp, Entity _this) {
    // Builds the page URI for the "Issue" template, with the text id from `getId` as the `issueId`
    // query parameter.
    return UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", ((IssueImpl)DnqUtils.getPersistentClassInstance(_this, "Issue")).getId(_this), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")));
  }

  public boolean isMy(Entity _this) {
    // "Mine" means either of two cases. The issue is assigned to the current user. Or it is
    // unassigned and has an ASSIGN_ISSUE_TO_DEVELOPER activity whose `responsible` is the current
    // user.
    return (EntityOperations.equals(AssociationSemantics.getToOne(_this, "assignee"), null) && !(QueryOperations.isEmpty(new TreeKeepingEntityIterable(new StaticTypedIterableDecorator("Activity", AssociationSemantics.getToMany(_this, "activities")), "Activity", new QueryTree.And(new QueryTree.LinkEqual("responsible", CurrentUserResidence.getResident()), new QueryTree.LinkEqual("type", ActivityTypeImpl.ASSIGN_ISSUE_TO_DEVELOPER)))))) || EntityOperations.equals(AssociationSemantics.getToOne(_this, "assignee"), CurrentUserResidence.getResident());
  }

  public boolean isMyCriticalUnresolved(Entity _this) {
    // True only for critical, mine and unresolved together.
    return ((IssueImpl)DnqUtils.getPersistentClassInstance(_this, "Issue")).isCritical(_this) && ((IssueImpl)DnqUtils.getPersistentClassInstance(_this, "Issue")).isMy(_this) && !(((IssueImpl)DnqUtils.getPersistentClassInstance(_this, "Issue")).isResolved(_this));
  }

  public void increasePriority(Entity _this) {
    // The next priority comes from the priority entity's own `next`, so the order of priorities is
    // defined in `IssuePriorityImpl`.
    DirectedAssociationSemantics.setToOne(_this, "priority", ((IssuePriorityImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(_this, "priority"), "IssuePriority")).next(AssociationSemantics.getToOne(_this, "priority")));
  }

  public void decreasePriority(Entity _this) {
    DirectedAssociationSemantics.setToOne(_this, "priority", ((IssuePriorityImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(_this, "priority"), "IssuePriority")).prev(AssociationSemantics.getToOne(_this, "priority")));
  }

  /**
   * Collects the owners of tag-view rules that have `notifyOnCommentPost` set; the sibling methods
   * below differ only in the flag they test.
   */
  public Iterable<Entity> getOnCommentPostWatchers(Entity _this) {
    return ((IssueImpl)DnqUtils.getPersistentClassInstance(_this, "Issue")).getWatchers(new WatcherCondition() {
      public boolean match(Entity r) {
        return ((Boolean)PrimitiveAssociationSemantics.get(r, "notifyOnCommentPost", Boolean.class, null));
      }
    }, _this);
  }

  public Iterable<Entity> getOnIssueResolveWatchers(Entity _this) {
    return ((IssueImpl)DnqUtils.getPersistentClassInstance(_this, "Issue")).getWatchers(new WatcherCondition() {
      public boolean match(Entity r) {
        return ((Boolean)PrimitiveAssociationSemantics.get(r, "notifyOnIssueResolve", Boolean.class, null));
      }
    }, _this);
  }

  public Iterable<Entity> getOnIssueUpdateWatchers(Entity _this) {
    return ((IssueImpl)DnqUtils.getPersistentClassInstance(_this, "Issue")).getWatchers(new WatcherCondition() {
      public boolean match(Entity r) {
        return ((Boolean)PrimitiveAssociationSemantics.get(r, "notifyOnIssueUpdate", Boolean.class, null));
      }
    }, _this);
  }

  public Iterable<Entity> getOnVoteWatchers(Entity _this) {
    return ((IssueImpl)DnqUtils.getPersistentClassInstance(_this, "Issue")).getWatchers(new WatcherCondition() {
      public boolean match(Entity r) {
        return ((Boolean)PrimitiveAssociationSemantics.get(r, "notifyOnVote", Boolean.class, null));
      }
    }, _this);
  }

  /**
   * Matches a rule when any one of the four notification flags is set.
   */
  public Iterable<Entity> getAllWatchers(Entity _this) {
    return ((IssueImpl)DnqUtils.getPersistentClassInstance(_this, "Issue")).getWatchers(new WatcherCondition() {
      public boolean match(Entity r) {
        return ((Boolean)PrimitiveAssociationSemantics.get(r, "notifyOnVote", Boolean.class, null)) || ((Boolean)PrimitiveAssociationSemantics.get(r, "notifyOnCommentPost", Boolean.class, null)) || ((Boolean)PrimitiveAssociationSemantics.get(r, "notifyOnIssueResolve", Boolean.class, null)) || ((Boolean)PrimitiveAssociationSemantics.get(r, "notifyOnIssueUpdate", Boolean.class, null));
      }
    }, _this);
  }

  /**
   * Walks every tag view of this issue and every rule of each view, adding the rule's owner on
   * each match. The list is not deduplicated, so an owner with two matching rules appears twice.
   */
  private Iterable<Entity> getWatchers(WatcherCondition c, Entity _this) {
    List<Entity> res = ListSequence.fromList(new ArrayList<Entity>());
    for(Entity v : new StaticTypedIterableDecorator("IssueViewWithTags", AssociationSemantics.getToMany(_this, "taggedByView"))) {
      for(Entity r : new StaticTypedIterableDecorator("IssueViewRules", AssociationSemantics.getToMany(v, "rules"))) {
        if (c.match(r)) {
          ListSequence.fromList(res).addElement(AssociationSemantics.getToOne(r, "owner"));
        }
      }
    }
    return res;
  }

  public Iterable<Entity> getTagWatchers(RuleType[] ruleTypes, final Entity issue) {
    // Gathers the distinct watch rules of all tags on this issue.
    Iterable<Entity> watchRules = QueryOperations.selectManyDistinct(new StaticTypedIterableDecorator("IssueTag", AssociationSemantics.getToMany(issue, "tags")), "watchRules");
    Iterable<Entity> filteredRules = null;
    // Builds a union over the rule types: a rule is kept if it matches any type in `ruleTypes`.
    // The union starts from null and grows by one filtered sequence per type.
    for(final RuleType ruleType : ruleTypes) {
      filteredRules = QueryOperations.union(Sequence.fromIterable(watchRules).where(new IWhereFilter <Entity>() {
        public boolean accept(Entity it) {
          return ((WatchRuleImpl)DnqUtils.getPersistentClassInstance(it, "WatchRule")).is(ruleType, it);
        }
      }), filteredRules);
    }
    // Returns each owner of a kept rule once.
    return QueryOperations.selectDistinct(filteredRules, "owner");
  }

  public String getFixedVersionsTitle(Entity _this) {
    // The label depends on resolution: "Fixed in" for resolved issues, "Fix for" otherwise.
    return ((IssueImpl)DnqUtils.getPersistentClassInstance(_this, "Issue")).isResolved(_this) ? "Fixed in" : "Fix for";
  }

  public String getFixedBuildTitle(Entity _this) {
    return ((IssueImpl)DnqUtils.getPersistentClassInstance(_this, "Issue")).isResolved(_this) ? "Fixed in build" : "Fix for build";
  }

  public void assignToMe(Entity _this) {
    // Taking an issue also moves it to OPEN.
    DirectedAssociationSemantics.setToOne(_this, "assignee", CurrentUserResidence.getResident());
    DirectedAssociationSemantics.setToOne(_this, "state", IssueStateImpl.OPEN);
  }

  public boolean canAssignToMe(Entity _this) {
    // Requires PRIVATE_UPDATE access, an unresolved issue, and that the current user is not
    // already the assignee.
    return ((IssueImpl)DnqUtils.getPersistentClassInstance(_this, "Issue")).isAccessible(OperationImpl.PRIVATE_UPDATE, _this) && !(EntityOperations.equals(AssociationSemantics.getToOne(_this, "assignee"), CurrentUserResidence.getResident())) && !(((IssueImpl)DnqUtils.getPersistentClassInstance(_this, "Issue")).isResolved(_this));
  }

  public boolean canAssignTo(Entity _this) {
    return ((IssueImpl)DnqUtils.getPersistentClassInstance(_this, "Issue")).isAccessible(OperationImpl.PRIVATE_UPDATE, _this) && !(((IssueImpl)DnqUtils.getPersistentClassInstance(_this, "Issue")).isResolved(_this));
  }

  public boolean canMarkAsDuplicate(Entity _this) {
    // The reporter may mark their own issue as a duplicate even without PRIVATE_UPDATE access, but
    // only while it is unresolved.
    return (((IssueImpl)DnqUtils.getPersistentClassInstance(_this, "Issue")).isAccessible(OperationImpl.PRIVATE_UPDATE, _this) || EntityOperations.equals(AssociationSemantics.getToOne(_this, "reporter"), CurrentUserResidence.getResident())) && !(((IssueImpl)DnqUtils.getPersistentClassInstance(_this, "Issue")).isResolved(_this));
  }

  public boolean canResolve(Entity _this) {
    return ((IssueImpl)DnqUtils.getPersistentClassInstance(_this, "Issue")).isAccessible(OperationImpl.PRIVATE_UPDATE, _this) && !(((IssueImpl)DnqUtils.getPersistentClassInstance(_this, "Issue")).isResolved(_this));
  }

  public boolean canReopen(Entity _this) {
    // The reporter may also reopen their own issue without PRIVATE_UPDATE access, and only a
    // resolved issue can be reopened.
    return (((IssueImpl)DnqUtils.getPersistentClassInstance(_this, "Issue")).isAccessible(OperationImpl.PRIVATE_UPDATE, _this) || EntityOperations.equals(AssociationSemantics.getToOne(_this, "reporter"), CurrentUserResidence.getResident())) && ((IssueImpl)DnqUtils.getPersistentClassInstance(_this, "Issue")).isResolved(_this);
  }

  public boolean canSetInProgress(Entity _this) {
    // Unlike the other checks, this ignores resolution and only refuses when the state is already
    // IN_PROGRESS.
    return ((IssueImpl)DnqUtils.getPersistentClassInstance(_this, "Issue")).isAccessible(OperationImpl.PRIVATE_UPDATE, _this) && !(EntityOperations.equals(AssociationSemantics.getToOne(_this, "state"), IssueStateImpl.IN_PROGRESS));
  }

  public boolean canCreateOrViewComments(Entity _this) {
    // Allowed when there are visible comments to view or when the user has CREATE_COMMENT in the
    // issue's project.
    return ((IssueImpl)DnqUtils.getPersistentClassInstance(_this, "Issue")).hasComments(_this) || ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_COMMENT, AssociationSemantics.getToOne(_this, "project"), CurrentUserResidence.getResident());
  }

  public void setInProgress(Entity _this) {
    DirectedAssociationSemantics.setToOne(_this, "state", IssueStateImpl.IN_PROGRESS);
  }

  public Iterable<Entity> getAccessibleCustomFields(Entity _this) {
    // The fields come from the issue's project and are filtered for the current user.
    return ProjectCustomFieldImpl.applyPermissions(new StaticTypedIterableDecorator("ProjectCustomField", AssociationSemantics.getToMany(AssociationSemantics.getToOne(_this, "project"), "fields")), CurrentUserResidence.getResident());
  }

  public boolean canVote(Entity _this) {
    // Voting requires that the user is not the reporter, is not a guest, and has not voted yet;
    // `canUnvote` requires an existing vote instead.
    return !(EntityOperations.equals(AssociationSemantics.getToOne(_this, "reporter"), CurrentUserResidence.getResident())) && !(((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident())) && !(((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasVote(_this, CurrentUserResidence.getResident()));
  }

  public boolean canUnvote(Entity _this) {
    return !(EntityOperations.equals(AssociationSemantics.getToOne(_this, "reporter"), CurrentUserResidence.getResident())) && !(((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident())) && ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasVote(_this, CurrentUserResidence.getResident());
  }

  /**
   * Returns an error message for the user, or null on success. The vote path here checks reporter
   * and guest but not resolution, unlike `voteUnvote`. Either path then rechecks through `vote` or
   * `unvote`.
   */
  public String toggleVote(Entity _this) {
    if (((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasVote(_this, CurrentUserResidence.getResident())) {
      ((IssueImpl)DnqUtils.getPersistentClassInstance(_this, "Issue")).unvote(_this);
    } else {
      if (EntityOperations.equals(AssociationSemantics.getToOne(_this, "reporter"), CurrentUserResidence.getResident())) {
        return "You can't vote for issue you've reported.";
      }
      if (((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident())) {
        return "Guest can't vote for issues.";
      }
      ((IssueImpl)DnqUtils.getPersistentClassInstance(_this, "Issue")).vote(_this);
    }
    return null;
  }

  /**
   * With `vote` true, the reporter, guests and resolved issues are refused with a message. With
   * `vote` false, the call does nothing unless the user has a vote, and a resolved issue cannot be
   * unvoted. Null means the request went through or had nothing to do.
   */
  public String voteUnvote(boolean vote, Entity _this) {
    if (vote) {
      if (EntityOperations.equals(AssociationSemantics.getToOne(_this, "reporter"), CurrentUserResidence.getResident())) {
        return "You can't vote for issue you've reported.";
      } else if (((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident())) {
        return "Guest can't vote for issues.";
      } else if (((IssueImpl)DnqUtils.getPersistentClassInstance(_this, "Issue")).isResolved(_this)) {
        return "You can't vote for resolved issue.";
      }
      ((IssueImpl)DnqUtils.getPersistentClassInstance(_this, "Issue")).vote(_this);
    } else {
      if (((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasVote(_this, CurrentUserResidence.getResident())) {
        if (((IssueImpl)DnqUtils.getPersistentClassInstance(_this, "Issue")).isResolved(_this)) {
          return "You can't unvote resolved issue.";
        }
        ((IssueImpl)DnqUtils.getPersistentClassInstance(_this, "Issue")).unvote(_this);
      }
    }
    return null;
  }

  /**
   * The `canVote` guard makes a repeated call a no-op. The `voters` link and the `votes` counter
   * change together, so the counter tracks the number of voters; for example, 3 becomes 4 on a new
   * vote.
   */
  public void vote(Entity _this) {
    if (((IssueImpl)DnqUtils.getPersistentClassInstance(_this, "Issue")).canVote(_this)) {
      UndirectedAssociationSemantics.createManyToMany(_this, "voters", "votedIssues", CurrentUserResidence.getResident());
      PrimitiveAssociationSemantics.set(_this, "votes", ((Integer)PrimitiveAssociationSemantics.get(_this, "votes", Integer.class, null)) + 1, Integer.class);
    }
  }

  public void unvote(Entity _this) {
    // Reverses `vote` under `canUnvote`: the voter link is removed and the counter drops by one.
    if (((IssueImpl)DnqUtils.getPersistentClassInstance(_this, "Issue")).canUnvote(_this)) {
      UndirectedAssociationSemantics.removeManyToMany(_this, "voters", "votedIssues", CurrentUserResidence.getResident());
      PrimitiveAssociationSemantics.set(_this, "votes", ((Integer)PrimitiveAssociationSemantics.get(_this, "votes", Integer.class, null)) - 1, Integer.class);
    }
  }

  /**
   * @return number of issues linked to this issue (outward and inward), plus 1 if the issue has a meta-issue, plus the number of subtasks.
   */
  public long linkCount(Entity _this) {
    // Each link that touches this issue adds 1, a set `metaIssue` adds 1, and each subtask adds 1.
    // For example, 2 links, a meta-issue and 3 subtasks give 6.
    long result = 0;
    for(Entity link : new StaticTypedIterableDecorator("IssueLink", AssociationSemantics.getToMany(_this, "issueLinks2"))) {
      result += QueryOperations.getSize(((IssueImpl)DnqUtils.getPersistentClassInstance(_this, "Issue")).getLinked(link, _this));
    }
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(_this, "metaIssue"), null))) {
      result++;
    }
    result += AssociationSemantics.getToManySize(_this, "subtasks");
    return result;
  }

  public Entity getProject(Entity _this) {
    return AssociationSemantics.getToOne(_this, "project");
  }

  public Iterable<Entity> getTags(Entity connectedUser, Entity _this) {
    // Tags are filtered by `IssueTagImpl.applyPermissions` for the given user.
    return IssueTagImpl.applyPermissions(connectedUser, new StaticTypedIterableDecorator("IssueTag", AssociationSemantics.getToMany(_this, "tags")));
  }

  public Iterable<Entity> getTags(Entity _this) {
    // Uses the current user as the user for the tag filter.
    return ((IssueImpl)DnqUtils.getPersistentClassInstance(_this, "Issue")).getTags(CurrentUserResidence.getResident(), _this);
  }

  public Iterable<Entity> getExplicitTags(Entity _this) {
    // Keeps only explicit tags among those the current user may see.
    return IssueTagImpl.whereExplicit(((IssueImpl)DnqUtils.getPersistentClassInstance(_this, "Issue")).getTags(_this));
  }

  public Iterable<Entity> getExplicitTags(Entity connectedUser, Entity _this) {
    return IssueTagImpl.whereExplicit(((IssueImpl)DnqUtils.getPersistentClassInstance(_this, "Issue")).getTags(connectedUser, _this));
  }

  public boolean hasTag(String tag, Entity _this) {
    // Looks only among the current user's own tags on this issue, matching the name exactly.
    return !(QueryOperations.isEmpty(new TreeKeepingEntityIterable(new StaticTypedIterableDecorator("IssueTag", AssociationSemantics.getToMany(_this, "tags")), "IssueTag", new QueryTree.And(new QueryTree.LinkEqual("owner", CurrentUserResidence.getResident()), new QueryTree.PropertyEqual("name", tag)))));
  }

  public void toggleTag(String tag, final Entity _this) {
    // Looks up the current user's tag with this name on the issue; if none is attached it is
    // added, otherwise it is removed.
    Entity issueTag = QueryOperations.getFirst(new TreeKeepingEntityIterable(new StaticTypedIterableDecorator("IssueTag", AssociationSemantics.getToMany(_this, "tags")), "IssueTag", new QueryTree.And(new QueryTree.LinkEqual("owner", CurrentUserResidence.getResident()), new QueryTree.PropertyEqual("name", tag))));
    if (EntityOperations.equals(issueTag, null)) {
      IssueTagImpl.addTag(_this, CurrentUserResidence.getResident(), tag);
    } else {
      IssueTagImpl.removeTag(_this, CurrentUserResidence.getResident(), issueTag);
    }
  }

  public boolean isDraft(Entity _this) {
    // A draft is any issue with a `draftOwner`; publishing a draft means clearing that link.
    return !(EntityOperations.equals(AssociationSemantics.getToOne(_this, "draftOwner"), null));
  }

  /**
   * Splits at the first newline into summary and description. For example, "Title\nline1\nline2"
   * gives summary "Title" and description "line1\nline2". Text without a newline becomes the
   * summary with a null description, and null clears both.
   */
  public void updateSummaryAndDescription(String summAndDescr, Entity _this) {
    if (summAndDescr == null) {
      PrimitiveAssociationSemantics.set(_this, "summary", null, String.class);
      PrimitiveAssociationSemantics.setBlobWithFixedNewlines(_this, "description", null);
    } else {
      final int pos = summAndDescr.indexOf("\n");
      if (pos == -1) {
        PrimitiveAssociationSemantics.set(_this, "summary", summAndDescr, String.class);
        PrimitiveAssociationSemantics.setBlobWithFixedNewlines(_this, "description", null);
      } else {
        PrimitiveAssociationSemantics.set(_this, "summary", summAndDescr.substring(0, pos), String.class);
        PrimitiveAssociationSemantics.setBlobWithFixedNewlines(_this, "description", summAndDescr.substring(pos + 1));
      }
    }
  }

  /**
   * Inverse of `updateSummaryAndDescription`: the summary, then "\n" and the description if
   * present. When the summary is null the description is left out and "" is returned.
   */
  public String getSummaryAndDescription(Entity _this) {
    final StringBuffer sb = new StringBuffer();
    if ((String)PrimitiveAssociationSemantics.get(_this, "summary", String.class, null) != null) {
      sb.append((String)PrimitiveAssociationSemantics.get(_this, "summary", String.class, null));
      if (PrimitiveAssociationSemantics.getBlobAsString(_this, "description") != null) {
        sb.append("\n").append(PrimitiveAssociationSemantics.getBlobAsString(_this, "description"));
      }
    }
    return sb.length() == 0 ? "" : sb.toString();
  }

  public boolean isWikiDescription(Entity _this) {
    // Descriptions are always treated as wiki text.
    return true;
  }

  public boolean isUpdatedOnlyInstantly(Entity _this) {
    // True only when the reporter is also the last updater and the gap between `created` and
    // `updated` is below the notification wait time. Such an update is treated as part of the
    // creation.
    if (EntityOperations.equals(AssociationSemantics.getToOne(_this, "updatedBy"), AssociationSemantics.getToOne(_this, "reporter"))) {
      long diff = (Long)PrimitiveAssociationSemantics.get(_this, "updated", null) - (Long)PrimitiveAssociationSemantics.get(_this, "created", null);
      return diff < NotificationJobProcessor.getTimeToWaitBeforeSend();
    }
    return false;
  }

  /**
   * Returns true when the user was already recorded as notified. Otherwise it records them and
   * returns false, so the first call per user returns false and every later call returns true.
   */
  public boolean addAndCheckIfNotified(Entity user, Entity _this) {
    if (QueryOperations.contains(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(_this, "notifiedUsers")), user)) {
      return true; // user already notified
    } else {
      DirectedAssociationSemantics.createToMany(_this, "notifiedUsers", user);
      return false;
    }
  }

  public Iterable<Entity> getNonDraftLinks(final Entity issue) {
    // Drops from this issue's links any link that also appears in the `issueLinks2` of some other
    // draft issue. This issue itself is excluded from that set, so its own links are not dropped
    // for being a draft's links.
    return QueryOperations.exclude(new StaticTypedIterableDecorator("IssueLink", AssociationSemantics.getToMany(issue, "issueLinks2")), QueryOperations.selectManyDistinct(QueryOperations.exclude(new TreeKeepingEntityIterable(null, "Issue", new QueryTree.UnaryNot(new QueryTree.LinkEqual("draftOwner", null))), QueryOperations.singleton(issue)), "issueLinks2"));
  }

  public List<Entity> getMergedHistory(Entity _this) {
    // Passes the stored history to the static merge, which groups versions by time and author.
    return getMergedHistory(_this, ListSequence.fromList(EntityOperations.getHistory(_this)).toListSequence());
  }

  public Iterable<Entity> getAttachments(Entity _this) {
    return new StaticTypedIterableDecorator("IssueAttachment", AssociationSemantics.getToMany(_this, "attachments"));
  }

  public void clearAttachments(Entity _this) {
    // Only detaches attachments from the association; unlike `clear`, it does not delete the
    // attachment entities.
    DirectedAssociationSemantics.clearToMany(_this, "attachments");
  }

  public Iterable<Entity> getAttachments(String filename, Entity _this) {
    return new TreeKeepingEntityIterable(new StaticTypedIterableDecorator("IssueAttachment", AssociationSemantics.getToMany(_this, "attachments")), "IssueAttachment", new QueryTree.PropertyEqual("name", filename));
  }

  public void addAttachment(Entity attachment, Entity _this) {
    // Sets both directions: the issue lists the attachment and the attachment's `issue` points
    // back.
    DirectedAssociationSemantics.createToMany(_this, "attachments", attachment);
    DirectedAssociationSemantics.setToOne(attachment, "issue", _this);
  }

  public void removeAttachment(Entity attachment, Entity _this) {
    // Removes the attachment only from the issue's list; its `issue` link is left as is.
    DirectedAssociationSemantics.removeToMany(_this, "attachments", attachment);
  }

  public boolean hasNotOwnVisibleChanges(Entity u, Entity _this) {
    // The user sees changes made by others when either the history was stamped by someone else or
    // a readable comment from someone else was added.
    return ((IssueImpl)DnqUtils.getPersistentClassInstance(_this, "Issue")).hasNotOwnVisibleHistoryChanges(u, _this) || ((IssueImpl)DnqUtils.getPersistentClassInstance(_this, "Issue")).hasNotOwnVisibleCommentsAdd(u, _this);
  }

  public boolean hasNotOwnVisibleHistoryChanges(final Entity u, Entity _this) {
    // Both checks concern the current transaction: `historyUpdated` changed in it, and the stamp's
    // author is not `u`.
    return EntityOperations.hasChanges(((TransientEntity)_this), "historyUpdated") && !(EntityOperations.equals(AssociationSemantics.getToOne(_this, "historyUpdatedBy"), u));
  }

  public boolean hasNotOwnVisibleCommentsAdd(final Entity u, Entity _this) {
    // Examines comments added in this transaction and returns true at the first one not updated by
    // `u` that `u` may read.
    for(Entity commentPart : AssociationSemantics.getAddedLinks(((TransientEntity)_this), "comments")) {
      if (!(EntityOperations.equals(((IssueCommentImpl)DnqUtils.getPersistentClassInstance(commentPart, "IssueComment")).getUpdatedBy(commentPart), u)) && ((IssueCommentImpl)DnqUtils.getPersistentClassInstance(commentPart, "IssueComment")).isAccessible(u, OperationImpl.READ, commentPart)) {
        return true;
      }
    }
    return false;
  }

  public boolean hasNotOwnVisibleCommentsRemoved(final Entity u, Entity _this) {
    // Same test over comments removed in this transaction.
    for(Entity commentPart : AssociationSemantics.getRemovedLinks(((TransientEntity)_this), "comments")) {
      if (!(EntityOperations.equals(((IssueCommentImpl)DnqUtils.getPersistentClassInstance(commentPart, "IssueComment")).getUpdatedBy(commentPart), u)) && ((IssueCommentImpl)DnqUtils.getPersistentClassInstance(commentPart, "IssueComment")).isAccessible(u, OperationImpl.READ, commentPart)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Any added or removed tag that `u` may read counts, regardless of who made the change.
   */
  public boolean hasTagsChanges(Entity u, Entity _this) {
    for(Entity added : AssociationSemantics.getAddedLinks(((TransientEntity)_this), "tags")) {
      if (((IssueTagImpl)DnqUtils.getPersistentClassInstance(added, "IssueTag")).isAccessible(OperationImpl.READ, u, added)) {
        return true;
      }
    }
    for(Entity removed : AssociationSemantics.getRemovedLinks(((TransientEntity)_this), "tags")) {
      if (((IssueTagImpl)DnqUtils.getPersistentClassInstance(removed, "IssueTag")).isAccessible(OperationImpl.READ, u, removed)) {
        return true;
      }
    }
    return false;
  }

  public boolean hasNotOwnLinksChanges(final Entity u, Entity _this) {
    // Link changes in this transaction count as another user's when `updatedBy` is not `u`;
    // `hasOwnLinksChanges` is the complement for the same link change.
    return EntityOperations.hasChanges(((TransientEntity)_this), "issueLinks2") && !(EntityOperations.equals(AssociationSemantics.getToOne(_this, "updatedBy"), u));
  }

  public boolean hasOwnLinksChanges(final Entity u, Entity _this) {
    return EntityOperations.hasChanges(((TransientEntity)_this), "issueLinks2") && EntityOperations.equals(AssociationSemantics.getToOne(_this, "updatedBy"), u);
  }

  public boolean hasOwnAttachmentChanges(final Entity u, Entity _this) {
    // Attachment changes count as `u`'s own when `u` is the recorded updater.
    return EntityOperations.hasChanges(((TransientEntity)_this), "attachments") && EntityOperations.equals(AssociationSemantics.getToOne(_this, "updatedBy"), u);
  }

  /**
   * A `projectTrace` key for the target project means the issue once had a number there, and that
   * number is restored. For example, ABC-5 moved to XYZ and back becomes ABC-5 again. Otherwise
   * the project supplies its next number.
   */
  private void assignIssueNumberToMovedIssue(final Entity _this) {
    final Entity curProject = AssociationSemantics.getToOne(_this, "project");
    // if there is an explicit project trace for the issue,
    // we will simply use the saved issue number.
    Entity pt = QueryOperations.getFirst(new TreeKeepingEntityIterable(new StaticTypedIterableDecorator("IssueKey", AssociationSemantics.getToMany(_this, "projectTrace")), "IssueKey", new QueryTree.LinkEqual("project", curProject)));
    PrimitiveAssociationSemantics.set(_this, "numberInProject", !(EntityOperations.equals(pt, null)) ? ((Long)PrimitiveAssociationSemantics.get(pt, "numberInProject", Long.class, null)).longValue() : ((ProjectImpl)DnqUtils.getPersistentClassInstance(curProject, "Project")).nextIssueNumber(curProject), Long.class);
  }

  /**
   * Re-maps project-specific fields after a move. The subsystem is matched by name in the new
   * project, falling back to its default. The assignee is kept only if listed among the new
   * project's assignees. Versions are matched by name, and unmatched ones are dropped. The
   * fixed-in build is cleared, and custom field values are moved from the previous project's
   * fields.
   */
  private void clearFieldsOnMovedIssue(final Entity _this) {
    Entity curProject = AssociationSemantics.getToOne(_this, "project");
    // A missing subsystem or name is looked up as "<no subsystem>", which usually finds nothing
    // and so leads to the project default.
    String subsystem = (String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(_this, "subsystem"), "name", String.class, "<no subsystem>");
    Entity newSubsystemOfThisIssue = QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "ProjectSubsystem", new QueryTree.And(new QueryTree.PropertyEqual("name", subsystem), new QueryTree.LinkEqual("project", curProject))));
    DirectedAssociationSemantics.setToOne(_this, "subsystem", EntityOperations.equals(newSubsystemOfThisIssue, null) ? AssociationSemantics.getToOne(curProject, "defaultSubsystem") : newSubsystemOfThisIssue);
    if (!(QueryOperations.contains(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(curProject, "assignees")), AssociationSemantics.getToOne(_this, "assignee")))) {
      DirectedAssociationSemantics.setToOne(_this, "assignee", null);
    }
    // The current versions are copied into a list before the association is cleared, because
    // clearing would empty the live sequence the loop needs.
    final Iterable<Entity> affectVersion = ListSequence.fromListWithValues(new ArrayList<Entity>(), new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany(_this, "affectsVersions")));
    UndirectedAssociationSemantics.clearManyToMany(_this, "affectsVersions", "affectsIssues");
    for(Entity it : affectVersion) {
      Entity equalNameVersion = QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "Version", new QueryTree.And(new QueryTree.PropertyEqual("name", (String)PrimitiveAssociationSemantics.get(it, "name", String.class, "<no version>")), new QueryTree.LinkEqual("project", curProject))));
      if (!(EntityOperations.equals(equalNameVersion, null))) {
        UndirectedAssociationSemantics.createManyToMany(_this, "affectsVersions", "affectsIssues", equalNameVersion);
      }
    }
    // Same copy-then-clear order for fix versions.
    final Iterable<Entity> fixVersion = ListSequence.fromListWithValues(new ArrayList<Entity>(), new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany(_this, "fixVersions")));
    UndirectedAssociationSemantics.clearManyToMany(_this, "fixVersions", "fixIssues");
    for(Entity it : fixVersion) {
      Entity equalNameVersion = QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "Version", new QueryTree.And(new QueryTree.PropertyEqual("name", (String)PrimitiveAssociationSemantics.get(it, "name", String.class, "<no version>")), new QueryTree.LinkEqual("project", curProject))));
      if (!(EntityOperations.equals(equalNameVersion, null))) {
        UndirectedAssociationSemantics.createManyToMany(_this, "fixVersions", "fixIssues", equalNameVersion);
      }
    }
    // Builds belong to the old project, so the fixed-in-build link is dropped rather than
    // re-mapped.
    UndirectedAssociationSemantics.setManyToOne(null, "fixedIssues", "fixedInBuild", _this);
    // The previous project comes from the value before this transaction's change. Custom fields
    // are moved only when that old value exists.
    Entity prevProject = AssociationSemantics.getOldValue(((TransientEntity)_this), "project");
    if (!(EntityOperations.equals(prevProject, null))) {
      Sequence.fromIterable(new StaticTypedIterableDecorator("ProjectCustomField", AssociationSemantics.getToMany(prevProject, "fields"))).visitAll(new IVisitor <Entity>() {
        public void visit(Entity it) {
          ((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(it, "ProjectCustomField")).moveValue(_this, AssociationSemantics.getToOne(_this, "project"), it);
        }
      });
    }
  }

  private void resetNumberInProject(final Entity _this) {
    // Takes the next number from the issue's current project.
    PrimitiveAssociationSemantics.set(_this, "numberInProject", ((ProjectImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(_this, "project"), "Project")).nextIssueNumber(AssociationSemantics.getToOne(_this, "project")), Long.class);
  }

  private void resetResolvedDate(final Entity _this) {
    // Records the current time as the resolution date.
    PrimitiveAssociationSemantics.set(_this, "resolved", System.currentTimeMillis());
  }

  private void clearResolvedDateAndBuild(final Entity _this) {
    // Clears the resolution date and detaches the issue from any `fixedInBuild`.
    PrimitiveAssociationSemantics.set(_this, "resolved", null);
    UndirectedAssociationSemantics.setManyToOne(null, "fixedIssues", "fixedInBuild", _this);
  }

  /**
   * Writes "<shortName>-<number>". A number of 0 or below, as drafts have, is written as "???",
   * for example "ABC-???".
   */
  private void appendId(StringBuilder buf, Entity _this) {
    buf.append((String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(_this, "project"), "shortName", String.class, null));
    buf.append('-');
    final long numberInProject = (Long)PrimitiveAssociationSemantics.get(_this, "numberInProject", Long.class, null);
    if (numberInProject <= 0) {
      buf.append("???");
    } else {
      buf.append(numberInProject);
    }
  }

  /**
   * Creates a new "Issue" entity in the current transient session, or initialises the given one,
   * then runs `init`, including the license check.
   */
  public static Entity constructor(Entity reporter, Entity assignee, Entity project, Entity _entity) {
    Entity _this;
    if (EntityOperations.equals(_entity, null)) {
      _this = DnqUtils.getCurrentTransientSession().newEntity("Issue");
    } else {
      _this = _entity;
    }
    ((IssueImpl)DnqUtils.getPersistentClassInstance(_this, "Issue")).init(reporter, assignee, project, _this);
    return _this;
  }

  public static Entity constructor(Entity reporter, Entity project, Entity _entity) {
    // Delegates with no assignee.
    Entity _this = constructor(reporter, null, project, _entity);
    return _this;
  }

  /**
   * Creates an issue from `copy`. Plain fields and custom fields are copied, while attachments and
   * issue links are moved off `copy` onto the new issue. The result is kept in a `Wrappers._T` so
   * the anonymous visitors below can reach it.
   */
  public static Entity constructor(final Entity copy, Entity _entity) {
    final Wrappers._T<Entity> _this = new Wrappers._T<Entity>(constructor(AssociationSemantics.getToOne(copy, "reporter"), AssociationSemantics.getToOne(copy, "assignee"), AssociationSemantics.getToOne(copy, "project"), _entity));
    PrimitiveAssociationSemantics.set(_this.value, "summary", (String)PrimitiveAssociationSemantics.get(copy, "summary", String.class, null), String.class);
    PrimitiveAssociationSemantics.setBlobWithFixedNewlines(_this.value, "description", PrimitiveAssociationSemantics.getBlobAsString(copy, "description"));
    // The association is replaced only when the two sets differ in either direction, which is a
    // symmetric difference. Equal sets are left untouched.
    if (!(QueryOperations.isEmpty(Sequence.fromIterable(new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany(copy, "affectsVersions"))).disjunction(Sequence.fromIterable(new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany(_this.value, "affectsVersions")))))) || !(QueryOperations.isEmpty(Sequence.fromIterable(new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany(_this.value, "affectsVersions"))).disjunction(Sequence.fromIterable(new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany(copy, "affectsVersions"))))))) {
      UndirectedAssociationSemantics.clearManyToMany(_this.value, "affectsVersions", "affectsIssues");
      Sequence.fromIterable(new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany(copy, "affectsVersions"))).visitAll(new IVisitor <Entity>() {
        public void visit(Entity __addallit__) {
          UndirectedAssociationSemantics.createManyToMany(_this.value, "affectsVersions", "affectsIssues", __addallit__);
        }
      });
    }
    // attachments
    Sequence.fromIterable(new StaticTypedIterableDecorator("IssueAttachment", AssociationSemantics.getToMany(copy, "attachments"))).visitAll(new IVisitor <Entity>() {
      public void visit(Entity it) {
        DirectedAssociationSemantics.removeToMany(copy, "attachments", it);
        DirectedAssociationSemantics.createToMany(_this.value, "attachments", it);
        DirectedAssociationSemantics.setToOne(it, "issue", _this.value);
      }
    });
    // Comments use the same differ-then-replace check, with each comment attached through the
    // one-to-many `issue` side.
    if (!(QueryOperations.isEmpty(Sequence.fromIterable(new StaticTypedIterableDecorator("IssueComment", AssociationSemantics.getToMany(copy, "comments"))).disjunction(Sequence.fromIterable(new StaticTypedIterableDecorator("IssueComment", AssociationSemantics.getToMany(_this.value, "comments")))))) || !(QueryOperations.isEmpty(Sequence.fromIterable(new StaticTypedIterableDecorator("IssueComment", AssociationSemantics.getToMany(_this.value, "comments"))).disjunction(Sequence.fromIterable(new StaticTypedIterableDecorator("IssueComment", AssociationSemantics.getToMany(copy, "comments"))))))) {
      AggregationAssociationSemantics.clearOneToMany(_this.value, "comments");
      Sequence.fromIterable(new StaticTypedIterableDecorator("IssueComment", AssociationSemantics.getToMany(copy, "comments"))).visitAll(new IVisitor <Entity>() {
        public void visit(Entity __addallit__) {
          AggregationAssociationSemantics.createOneToMany(_this.value, "comments", "issue", __addallit__);
        }
      });
    }
    if (!(QueryOperations.isEmpty(Sequence.fromIterable(new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany(copy, "fixVersions"))).disjunction(Sequence.fromIterable(new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany(_this.value, "fixVersions")))))) || !(QueryOperations.isEmpty(Sequence.fromIterable(new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany(_this.value, "fixVersions"))).disjunction(Sequence.fromIterable(new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany(copy, "fixVersions"))))))) {
      UndirectedAssociationSemantics.clearManyToMany(_this.value, "fixVersions", "fixIssues");
      Sequence.fromIterable(new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany(copy, "fixVersions"))).visitAll(new IVisitor <Entity>() {
        public void visit(Entity __addallit__) {
          UndirectedAssociationSemantics.createManyToMany(_this.value, "fixVersions", "fixIssues", __addallit__);
        }
      });
    }
    // Places the new issue in the same fixed-in build as `copy`.
    UndirectedAssociationSemantics.setManyToOne(AssociationSemantics.getToOne(copy, "fixedInBuild"), "fixedIssues", "fixedInBuild", _this.value);
    // Each link of `copy` is rewired. Endpoints that were `copy` now point to the new issue. The
    // other endpoint gets the link added to its own `issueLinks2`. If that other endpoint is the
    // source of a duplicate-type link, its state is set to DUPLICATE. The link then moves from
    // `copy`'s list to the new issue's.
    Sequence.fromIterable(new StaticTypedIterableDecorator("IssueLink", AssociationSemantics.getToMany(copy, "issueLinks2"))).visitAll(new IVisitor <Entity>() {
      public void visit(Entity it) {
        Entity oldTarget = AssociationSemantics.getToOne(it, "target");
        if (EntityOperations.equals(oldTarget, copy)) {
          DirectedAssociationSemantics.setToOne(it, "target", _this.value);
        } else {
          DirectedAssociationSemantics.createToMany(oldTarget, "issueLinks2", it);
        }
        Entity oldSource = AssociationSemantics.getToOne(it, "source");
        if (EntityOperations.equals(oldSource, copy)) {
          DirectedAssociationSemantics.setToOne(it, "source", _this.value);
        } else {
          DirectedAssociationSemantics.createToMany(oldSource, "issueLinks2", it);
          if (EntityOperations.equals(AssociationSemantics.getToOne(it, "linkType"), IssueLinkTypeImpl.getDuplicateLink())) {
            DirectedAssociationSemantics.setToOne(oldSource, "state", IssueStateImpl.DUPLICATE);
          }
        }
        DirectedAssociationSemantics.removeToMany(copy, "issueLinks2", it);
        DirectedAssociationSemantics.createToMany(_this.value, "issueLinks2", it);
      }
    });
    if (!(QueryOperations.isEmpty(Sequence.fromIterable(new StaticTypedIterableDecorator("IssueTag", AssociationSemantics.getToMany(copy, "tags"))).disjunction(Sequence.fromIterable(new StaticTypedIterableDecorator("IssueTag", AssociationSemantics.getToMany(_this.value, "tags")))))) || !(QueryOperations.isEmpty(Sequence.fromIterable(new StaticTypedIterableDecorator("IssueTag", AssociationSemantics.getToMany(_this.value, "tags"))).disjunction(Sequence.fromIterable(new StaticTypedIterableDecorator("IssueTag", AssociationSemantics.getToMany(copy, "tags"))))))) {
      UndirectedAssociationSemantics.clearManyToMany(_this.value, "tags", "issues");
      Sequence.fromIterable(new StaticTypedIterableDecorator("IssueTag", AssociationSemantics.getToMany(copy, "tags"))).visitAll(new IVisitor <Entity>() {
        public void visit(Entity __addallit__) {
          UndirectedAssociationSemantics.createManyToMany(_this.value, "tags", "issues", __addallit__);
        }
      });
    }
    // These copies overwrite the defaults `init` set moments earlier.
    DirectedAssociationSemantics.setToOne(_this.value, "type", AssociationSemantics.getToOne(copy, "type"));
    DirectedAssociationSemantics.setToOne(_this.value, "priority", AssociationSemantics.getToOne(copy, "priority"));
    DirectedAssociationSemantics.setToOne(_this.value, "state", AssociationSemantics.getToOne(copy, "state"));
    DirectedAssociationSemantics.setToOne(_this.value, "subsystem", AssociationSemantics.getToOne(copy, "subsystem"));
    DirectedAssociationSemantics.setToOne(_this.value, "permittedGroup", AssociationSemantics.getToOne(copy, "permittedGroup"));
    // Copies values only for fields of `copy`'s project that the current user can see and write;
    // other fields keep the state `init` left.
    Sequence.fromIterable(((IssueImpl)DnqUtils.getPersistentClassInstance(copy, "Issue")).getAccessibleCustomFields(copy)).visitAll(new IVisitor <Entity>() {
      public void visit(Entity it) {
        if (((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(it, "ProjectCustomField")).isWriteAccessible(it)) {
          ((CustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(it, "prototype"), "CustomFieldPrototype")).setValue(_this.value, ((CustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(it, "prototype"), "CustomFieldPrototype")).getValue(copy, AssociationSemantics.getToOne(it, "prototype")), AssociationSemantics.getToOne(it, "prototype"));
        }
      }
    });
    return _this.value;
  }

  /**
   * Resolves "SHORT-N" to an issue. It tries the cache first, then the project with that
   * `shortName` and the issue numbered N in it. Failing that, it looks for an `IssueKey` with that
   * project and number and takes the issue that holds it in `projectTrace`, so old ids of moved
   * issues still resolve. Malformed input such as "ABC", "ABC-x" or "ABC-0" returns null.
   */
  public static Entity fromId(String id) {
    if (id == null) {
      return null;
    }
    Entity result = null;
    ObjectCache<String, EntityId> idCache = IssueImpl.getIssueIdCache();
    EntityId resultId;
    // Each cache access takes the lock only for the single call, so store queries run outside the
    // lock.
    synchronized (idCache) {
      resultId = idCache.tryKey(id);
    }
    if (resultId != null) {
      Entity entity = DnqUtils.getCurrentTransientSession().getEntity(resultId);
      // A cached id whose entity is gone or removed is evicted, and the lookup falls through to
      // the store queries.
      if (!(EntityOperations.equals(entity, null)) && !(EntityOperations.isRemoved(entity))) {
        result = DnqUtils.cast(entity, "Issue");
      } else {
        synchronized (idCache) {
          idCache.remove(id);
        }
      }
    }
    if (EntityOperations.equals(result, null)) {
      // Only the first two parts of the split are used, so "ABC-12-3" is read as project "ABC" and
      // number 12.
      final String[] _id = id.split("-");
      if (_id.length < 2) {
        return null;
      }
      final Entity project = QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "Project", new QueryTree.PropertyEqual("shortName", _id[0])));
      if (EntityOperations.equals(project, null)) {
        return null;
      }
      final long numberInProject = parseNumberInProject(_id[1]);
      // A non-numeric part parses to -1, and the check also rejects 0 and negative numbers.
      if (numberInProject < 1) {
        return null;
      }
      result = QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "Issue", new QueryTree.And(new QueryTree.LinkEqual("project", project), new QueryTree.PropertyEqual("numberInProject", numberInProject))));
      if (EntityOperations.equals(result, null)) {
        Entity key = QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "IssueKey", new QueryTree.And(new QueryTree.LinkEqual("project", project), new QueryTree.PropertyEqual("numberInProject", numberInProject))));
        if (!(EntityOperations.equals(key, null))) {
          result = QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "Issue", new QueryTree.LinkEqual("projectTrace", key)));
        }
      }
      if (!(EntityOperations.equals(result, null))) {
        synchronized (idCache) {
          // update the id -> issue cache
          if (idCache.getObject(id) == null) {
            idCache.cacheObject(id, result.getId());
          }
        }
      }
    }
    return result;
  }

  public static Iterable<Entity> removeDrafts(Iterable<Entity> results) {
    // Keeps only issues with no `draftOwner`.
    return new TreeKeepingEntityIterable(results, "Issue", new QueryTree.LinkEqual("draftOwner", null));
  }

  /**
   * Offers issues matching a partial id. "ABC-1" takes projects whose `shortName` is exactly "ABC"
   * and asks each for issues whose number starts with 1. A text prefix such as "AB" returns every
   * issue of each project whose `shortName` starts with "AB". A pure number such as "12" searches
   * `preferableProject`, or all projects when that is null.
   */
  public static Iterable<Entity> getIssuesByPrefixUnsecuredUnsorted(String prefix, final Entity preferableProject) {
    Iterable<Entity> result = new StaticTypedIterableDecorator("Issue", EntityIterableBase.EMPTY); // EMPTY
    if (prefix == null) {
      return result;
    }
    final String[] _prefix = prefix.split("-");
    // An input made only of dashes, such as "-", splits to an empty array and returns the empty
    // result.
    if (_prefix.length == 0) {
      return result;
    }
    // "ABC-" splits to just ["ABC"], because trailing empty parts are dropped. It therefore takes
    // the else branch: "ABC" does not parse as a number, so it is matched as a `shortName` prefix.
    if (prefix.indexOf("-") != -1 && _prefix.length != 1) {
      Iterable<Entity> projects = new TreeKeepingEntityIterable(null, "Project", new QueryTree.PropertyEqual("shortName", _prefix[0]));
      if (QueryOperations.isEmpty(projects)) {
        return result;
      }
      long numberInProjectPrefix = parseNumberInProject(_prefix[1]);
      // The number part must be a positive number; "ABC-x" and "ABC-0" return nothing.
      if (numberInProjectPrefix <= 0) {
        return result;
      }
      for(Entity it : projects) {
        result = QueryOperations.concat(result, ((ProjectImpl)DnqUtils.getPersistentClassInstance(it, "Project")).getIssuesByNumberPrefix(numberInProjectPrefix, it));
      }
    } else {
      long numericPrefix = parseNumberInProject(_prefix[0]);
      if (numericPrefix <= 0) {
        for(Entity it : new TreeKeepingEntityIterable(null, "Project", new QueryTree.PropertyStartsWith("shortName", _prefix[0]))) {
          result = QueryOperations.concat(result, new StaticTypedIterableDecorator("Issue", AssociationSemantics.getToMany(it, "issues")));
        }
      } else {
        for(Entity extracted : Sequence.fromIterable(EntityOperations.equals(preferableProject, null) ? new TreeKeepingEntityIterable(null, "Project", new QueryTree.GetAll()) : QueryOperations.singleton(preferableProject))) {
          result = QueryOperations.concat(result, ((ProjectImpl)DnqUtils.getPersistentClassInstance(extracted, "Project")).getIssuesByNumberPrefix(numericPrefix, extracted));
        }
      }
    }
    return result;
  }

  /**
   * Any parse failure, including non-digits or a value too large for a long, becomes -1. Callers
   * treat values below 1 as "not a number".
   */
  private static long parseNumberInProject(final String _prefix) {
    try {
      return Long.parseLong(_prefix);
    } catch (Exception e) {
      return -1;
    }
  }

  /**
   * Each group runs from its first version, with every later version compared to that first
   * version's time and author, and the last version before a break represents the group. The
   * current issue is the final comparison point, and a group that runs into it adds nothing. For
   * example, with a 60 s wait, same-author versions at 0, 30 and 90 and the issue at 100 give
   * [v30]. An empty history gives an empty list.
   */
  public static List<Entity> getMergedHistory(final Entity issue, List<Entity> _history) {
    final Iterator<Entity> i = Sequence.fromIterable(QueryOperations.reverse(_history)).iterator();
    List<Entity> mergedHistory = ListSequence.fromList(new ArrayList<Entity>());
    if (i.hasNext()) {
      Entity prev = i.next();
      Entity next = prev;
      outer:
      while (true) {
        Long prevHistoryUpdated = ((IssueImpl)DnqUtils.getPersistentClassInstance(prev, "Issue")).getHistoryUpdated(prev);
        Entity prevHistoryUpdatedBy = ((IssueImpl)DnqUtils.getPersistentClassInstance(prev, "Issue")).getHistoryUpdatedBy(prev);
        boolean last;
        do {
          last = !(i.hasNext());
          Entity oldNext = next;
          // After the last stored version, the live issue is used as the final `next`, so the
          // trailing group is compared with the current state.
          next = last ? issue : i.next();
          long timeDiff = ((IssueImpl)DnqUtils.getPersistentClassInstance(next, "Issue")).getHistoryUpdated(next) - prevHistoryUpdated;
          // a new group starts after a pause or when another user made the change
          if (timeDiff >= NotificationJobProcessor.getTimeToWaitBeforeSend() || !(EntityOperations.equals(((IssueImpl)DnqUtils.getPersistentClassInstance(next, "Issue")).getHistoryUpdatedBy(next), prevHistoryUpdatedBy))) {
            ListSequence.fromList(mergedHistory).addElement(oldNext);
            if (last) {
              return mergedHistory;
            }
            prev = next;
            continue outer;
          }
        } while (!(last));
        // Reached when the last group merges into the current issue, so its versions are not
        // added.
        return mergedHistory;
      }
    }
    return mergedHistory;
  }

  public static Iterable<Entity> getIssuesWithAttachments() {
    // Selects issues that have at least one attachment linked.
    return new TreeKeepingEntityIterable(null, "Issue", new QueryTree.LinkNotNull("attachments"));
  }

  /**
   * Creates the cache on first use with double-checked locking and a capacity of 10000. In the
   * same step it registers a "Project" listener. Because every cached key embeds a project
   * `shortName`, a change to any project's `shortName` clears the whole cache under the cache's
   * own lock.
   */
  public static ObjectCache<String, EntityId> getIssueIdCache() {
    if (issueIdCache == null) {
      synchronized (issueIdCacheSyncObject) {
        if (issueIdCache == null) {
          final ObjectCache<String, EntityId> result = new ObjectCache<String, EntityId>(10000);
          EventsMultiplexer.getInstance().addListener("Project", new EntityAdapter <Entity>() {
            @Override
            public void updatedSync(final Entity old, Entity current) {
              if (EntityOperations.hasChanges(((TransientEntity)old), "shortName")) {
                synchronized (result) {
                  result.clear();
                }
              }
            }
          });
          // The field is assigned only after the listener is registered, so the cache is never
          // handed out before invalidation is in place.
          issueIdCache = result;
        }
      }
    }
    return issueIdCache;
  }

  /**
   * Enabling removes the thread-local value instead of storing `FALSE`, so nothing is left on the
   * thread. A caller that disables stamping must re-enable it on the same thread, or later work on
   * that thread stays unstamped.
   */
  public static void setUpdateEnable(boolean enable) {
    if (enable) {
      DISABLE_UPDATE.remove();
    } else {
      DISABLE_UPDATE.set(Boolean.TRUE);
    }
  }

  public static boolean isUpdateEnabled() {
    Boolean val = DISABLE_UPDATE.get();
    // An unset value counts as enabled, so stamping is on by default for every thread.
    return val == null || !(val);
  }
}
