/*
 * Keeps one record per user and issue that stores when the user last touched the issue and which
 * issue version they saw, and counts comments created after that moment. The static touch runs a
 * transactional job on the shared async processor at below-normal priority. That job either
 * creates the record, possibly sending a touch notification, or refreshes the time and version of
 * the existing one. The lookups first filter records by the user link, then by issue. In
 * restricted mode every public method does nothing or returns zero, null, an empty Issue query or
 * false.
 */
package jetbrains.charisma.smartui.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.persistent.ApplicationMetaDataAux;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.TransactionalImpersonatingJob;
import jetbrains.charisma.service.IssueAssigneeService;
import jetbrains.exodus.core.dataStructures.Priority;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.async.EntityStoreSharedAsyncProcessor;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyRange;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.notifications.jobs.IssueTouchedCustomNotificationInstantJob;
import jetbrains.youtrack.notifications.jobs.NotificationInstantJob;

public class IssueChangeImpl extends BasePersistentClassImpl {
  /**
   * Entity type name, used both to register this instance and to fetch it again when a record is
   * created.
   */
  private static String __ENTITY_TYPE__ = "IssueChange";

  @Override
  public void run() {
    // Registers this object as the handler for "IssueChange", so the static constructor below can
    // find it through getPersistentClassInstance.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Both links are set before touch, because touch reads the version of the linked issue.
   */
  protected Entity _constructor(final Entity user, final Entity issue, String _entityType_) {
    final Entity self = super._constructor(_entityType_);

    DirectedAssociationSemantics.setToOne(self, "user", user);
    DirectedAssociationSemantics.setToOne(self, "issue", issue);

    touch(self);
    return self;
  }

  private void touch(final Entity self) {
    // Stores the current time in "last" and the issue's current version in "version", the values
    // that countNewComments and getLastSeenIssue read back.
    PrimitiveAssociationSemantics.set(self, "last", Long.valueOf(System.currentTimeMillis()));
    PrimitiveAssociationSemantics.set(self, "version", Integer.valueOf(EntityOperations.getVersion(AssociationSemantics.getToOne(self, "issue"))), Integer.class);
  }

  /**
   * Puts the current issue first, then its history, and returns the first entry whose version is
   * at or below the stored one. For example, with a stored version of 5 and a current version of
   * 7, the current issue is skipped and the first history entry at 5 or lower is chosen.
   */
  private Entity getLastSeenIssue(final Entity self) {
    Iterable<Entity> historyVersions = Sequence.<Entity>singleton(AssociationSemantics.getToOne(self, "issue"));
    historyVersions = QueryOperations.<Entity>concat(historyVersions, EntityOperations.getHistory(AssociationSemantics.getToOne(self, "issue")));
    return QueryOperations.<Entity>getFirst(Sequence.fromIterable(historyVersions).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return EntityOperations.getVersion(it) <= PrimitiveAssociationSemantics.get(self, "version", Integer.class, null).intValue();
      }
    }));
  }

  public int getNewCommentsCount(final Entity self) {
    // In restricted mode the count is zero and the issue's comments are never read.
    if (((ApplicationMetaDataAux)ServiceLocator.getBean("applicationMetaDataAux")).isRestrictedMode()) {
      return 0;
    }
    // Only comments returned by getAccessibleComments(true, issue) are counted.
    return countNewComments(((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(self, "issue"), "Issue")).getAccessibleComments(true, AssociationSemantics.getToOne(self, "issue")), self);
  }

  private int countNewComments(final Iterable<Entity> comments, final Entity self) {
    // With no "last" time, every accessible comment counts. Otherwise only comments created
    // strictly after it count, because nextGreater sets the lower bound and positive infinity the
    // upper. For example, with last=1000 and comments created at 900, 1000 and 1001, the result is
    // 1.
    return QueryOperations.getSize((DateTimeOperations.isNull((Long) PrimitiveAssociationSemantics.get(self, "last", null)) ? comments : QueryOperations.query(comments, "IssueComment", new PropertyRange("created", PrimitiveAssociationSemantics.nextGreater((Long) PrimitiveAssociationSemantics.get(self, "last", null), Long.class), PrimitiveAssociationSemantics.positiveInfinity(Long.class)))));
  }

  private static Entity constructor(final Entity user, final Entity issue) {
    // Relies on run having registered an instance for this entity type.
    return ((IssueChangeImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(user, issue, __ENTITY_TYPE__);
  }

  public static void touch(final Entity user, final Entity issue) {
    if (((ApplicationMetaDataAux)ServiceLocator.getBean("applicationMetaDataAux")).isRestrictedMode()) {
      return;
    }

    // The lookup and the create-or-refresh step run inside the job, not on the caller's thread.
    TransactionalImpersonatingJob.execute(EntityStoreSharedAsyncProcessor.getInstance(), Priority.below_normal, new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // A missing record means this is the user's first touch of the issue. Only that path may
        // notify.
        final Entity issueChange = IssueChangeImpl.getIssueChange(user, issue);
        if (EntityOperations.equals(issueChange, null)) {
          IssueChangeImpl.constructor(user, issue);

          final Entity assignee = IssueAssigneeService.getAssignee(issue);
          // Notifies only when the user is not null, the issue was last updated by someone other
          // than the assignee, and the reporter's profile has recieveTouchNotifications set. The
          // user must also be either the assignee or the project leader.
          if (!(EntityOperations.equals(user, null)) && !(EntityOperations.equals(AssociationSemantics.getToOne(issue, "updatedBy"), assignee)) && PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(AssociationSemantics.getToOne(issue, "reporter"), "profile"), "recieveTouchNotifications", Boolean.class, null).booleanValue() &&
            (EntityOperations.equals(user, assignee) ||
              EntityOperations.equals(user, AssociationSemantics.getToOne(AssociationSemantics.getToOne(issue, "project"), "leader")))) {

            NotificationInstantJob job = new IssueTouchedCustomNotificationInstantJob(issue, user);
            job.execute();
          }
        } else {
          ((IssueChangeImpl) DnqUtils.getPersistentClassInstance(issueChange, "IssueChange")).touch(issueChange);
        }
      }
    });
  }

  /**
   * Maps each issue to the user's record for it, keeping only issues in the given sequence. In
   * restricted mode this returns null, not an empty map. If two records share an issue, the one
   * visited later overwrites the earlier.
   */
  private static Map<Entity, Entity> getIssueChanges(Entity user, final Iterable<Entity> issues) {
    if (((ApplicationMetaDataAux)ServiceLocator.getBean("applicationMetaDataAux")).isRestrictedMode()) {
      return null;
    }
    Iterable<Entity> changes = Sequence.fromIterable(QueryOperations.query(null, "IssueChange", new LinkEqual("user", user))).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return QueryOperations.contains(issues, AssociationSemantics.getToOne(it, "issue"));
      }
    });
    final Map<Entity, Entity> issueChanges = MapSequence.fromMap(new HashMap<Entity, Entity>());
    Sequence.fromIterable(changes).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        MapSequence.fromMap(issueChanges).put(AssociationSemantics.getToOne(it, "issue"), it);
      }
    });
    return issueChanges;
  }

  public static Entity getIssueChange(Entity user, Entity issue) {
    if (((ApplicationMetaDataAux)ServiceLocator.getBean("applicationMetaDataAux")).isRestrictedMode()) {
      return null;
    }
    // If several records match the user and issue, getFirst returns just one of them.
    Iterable<Entity> issueChanges = QueryOperations.query(QueryOperations.query(null, "IssueChange", new LinkEqual("user", user)), "IssueChange", new LinkEqual("issue", issue));
    return QueryOperations.<Entity>getFirst(issueChanges);
  }

  public static Iterable<Entity> getViewedIssues(Entity user) {
    if (((ApplicationMetaDataAux)ServiceLocator.getBean("applicationMetaDataAux")).isRestrictedMode()) {
      return QueryOperations.<Entity>empty("Issue");
    }
    // Each issue appears once, however many of the user's records point to it.
    return QueryOperations.selectDistinct(QueryOperations.query(null, "IssueChange", new LinkEqual("user", user)), "issue");
  }

  public static boolean isViewed(Entity user, Entity issue) {
    if (((ApplicationMetaDataAux)ServiceLocator.getBean("applicationMetaDataAux")).isRestrictedMode()) {
      return false;
    }
    Entity change = getIssueChange(user, issue);
    // An issue counts as viewed as soon as a record exists, whatever its time or version.
    return !(EntityOperations.equals(change, null));
  }

}
