/*
 * Builds the per-recipient send jobs of the deprecated notification scheme by overriding the
 * recipient step of DigestAnalyzerJob. For a newly created issue it adds at most one job: an
 * unresolved notice when the recipient is the assignee of an unfixed issue, otherwise a created
 * notice. For other changes it walks the visible event adapters and adds one job for each comment
 * event and each vote event the reason covers. It folds every other category except tags into a
 * single resolved or updated notice built from all visible adapters. A null subreason means no job
 * for that kind.
 */
package jetbrains.youtrack.notifications.analyzer;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.List;

import jetbrains.charisma.customfields.predefined.IssueAssigneeSuppliedField;
import jetbrains.charisma.eventDispatch.CommentTextCategory;
import jetbrains.charisma.eventDispatch.CustomFieldCategory;
import jetbrains.charisma.eventDispatch.EventCategory;
import jetbrains.charisma.eventDispatch.IssueResolvedCategory;
import jetbrains.charisma.eventDispatch.TagsCategory;
import jetbrains.charisma.eventDispatch.VotersCategory;
import jetbrains.charisma.smartui.watchFolder.RuleType;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.notifications.accessData.CommentTextEventAdapter;
import jetbrains.youtrack.notifications.accessData.EventNotificationAdapter;
import jetbrains.youtrack.notifications.accessData.IssueChangeAdapter;
import jetbrains.youtrack.notifications.accessData.VotersEventAdapter;
import jetbrains.youtrack.notifications.main.IssueCommentedNotification;
import jetbrains.youtrack.notifications.main.IssueCreatedNotification;
import jetbrains.youtrack.notifications.main.IssueUnresolvedNotification;
import jetbrains.youtrack.notifications.main.IssueUpdatedNotification;
import jetbrains.youtrack.notifications.main.IssueVotedNotification;
import jetbrains.youtrack.notifications.main.NotificationData;
import jetbrains.youtrack.notifications.sending.SendNotificationJob;

@Deprecated
public class GranularAnalyzerJob extends DigestAnalyzerJob {
  @Deprecated
  public GranularAnalyzerJob(final Entity issue, final Entity firstEvent, final Entity lastEvent, final Iterable<EventNotificationAdapter> adapters, final boolean created, final int cumulativeMask) {
    super(issue, firstEvent, lastEvent, adapters, created, cumulativeMask);
  }

  /**
   * Appends to parcel rather than returning; the caller owns the list, and nothing is added when
   * the matching subreason is null.
   */
  protected void appendSendJobs(final Entity recipient, final CompositeReason reason, final List<SendNotificationJob> parcel) {
    if (issueCreated) {
      final CompositeReason createdSub = reason.subreason(RuleType.NOTIFY_ON_NEW_ISSUE);
      if (createdSub != null) {
        // Compares the assignee field value to the recipient with null-safe equality, so an issue
        // with no assignee never matches a non-null recipient; here isFixed decides the unresolved
        // part.
        final boolean assignedAndUnresolved = isEqualToRecipient(changedIssue.getFieldValue(((IssueAssigneeSuppliedField) ServiceLocator.getBean("issueAssignee")).getFieldName()), recipient) && !changedIssue.isFixed();
        SendNotificationJob onCreatedJob = null;
        if (assignedAndUnresolved) {
          // Only visible events go into the change, and its timestamp is the last event's.
          final IssueChangeAdapter change = new IssueChangeAdapter(Sequence.fromIterable(adapters).where(new IWhereFilter<EventNotificationAdapter>() {
            public boolean accept(EventNotificationAdapter it) {
              return it.getEvent().isVisible();
            }
          }).toListSequence(), (Long) PrimitiveAssociationSemantics.get(lastEvent, "timestamp", null), firstEvent, lastEvent, changedIssue);
          final NotificationData data = ((IssueUnresolvedNotification) ServiceLocator.getBean("deprecatedUnresolvedNotification")).createData(from, recipient, changedIssue, change, createdSub);
          // A created-issue notice is never marked as coming only through a duplicate cluster.
          data.set("only_via_duplicate", false);
          onCreatedJob = ((IssueUnresolvedNotification) ServiceLocator.getBean("deprecatedUnresolvedNotification")).createSendJob(from, recipient, issue, getChangeId(), data);
        } else {
          final NotificationData data = ((IssueCreatedNotification) ServiceLocator.getBean("deprecatedCreatedNotification")).createData(from, recipient, changedIssue, createdSub);
          data.set("only_via_duplicate", false);
          onCreatedJob = ((IssueCreatedNotification) ServiceLocator.getBean("deprecatedCreatedNotification")).createSendJob(from, recipient, issue, getChangeId(), data);
        }

        ListSequence.fromList(parcel).addElement(onCreatedJob);
      }
    } else {
      // True only when the issue is a duplicate cluster root or member and the recipient's profile
      // opts in to duplicate cluster notifications; every job in this branch carries it as
      // only_via_duplicate.
      final boolean viaCluster = (isDuplicateClusterRoot || isDuplicateClusteMember) && ((Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(recipient, "profile"), "enableDuplicateClusterNotifications", Boolean.class, null));
      boolean issueUpdated = false;
      boolean issueResolved = false;
      // The recipient is the temporary server principal while the adapters are scanned and the
      // jobs built, and the finally block unsets it even when building throws.
      try {
        ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(recipient);
        for (EventNotificationAdapter adapter : Sequence.fromIterable(adapters).where(new IWhereFilter<EventNotificationAdapter>() {
          public boolean accept(EventNotificationAdapter it) {
            return it.getEvent().isVisible();
          }
        })) {
          EventCategory cat = adapter.getAdaptedEventCategory();
          // Categories are matched by identity against the category beans, so each adapter takes
          // exactly one branch of this chain.
          if (cat == (CommentTextCategory) ServiceLocator.getBean("commentTextCategory")) {
            final CompositeReason commentedSub = reason.subreason(RuleType.NOTIFY_ON_COMMENT_POST);
            if (commentedSub != null) {
              final Entity comment = ((CommentTextEventAdapter) adapter).getComment();
              // A comment event with an old value counts as an edit of an existing comment rather
              // than a new one.
              final boolean updated = (adapter.getEvent().getOldPropertyValue() != null);
              final NotificationData data = ((IssueCommentedNotification) ServiceLocator.getBean("deprecatedCommentedNotification")).createData(from, recipient, comment, updated, commentedSub);
              data.set("only_via_duplicate", viaCluster);
              final SendNotificationJob onCommentedJob = ((IssueCommentedNotification) ServiceLocator.getBean("deprecatedCommentedNotification")).createSendJob(from, recipient, issue, getChangeId(), data);
              ListSequence.fromList(parcel).addElement(onCommentedJob);
            }
          } else if (cat == (TagsCategory) ServiceLocator.getBean("tagsCategory")) {
            // no notifications for tags in old scheme
          } else if (cat == (VotersCategory) ServiceLocator.getBean("votersCategory")) {
            final CompositeReason votedSub = reason.subreason(RuleType.NOTIFY_ON_VOTE);
            if (votedSub != null) {
              final Integer votes = (Integer) changedIssue.get("votes");
              // Any removed voter marks the event as an unvote; votes is the issue's current
              // total, not a count taken from this event.
              final boolean unvote = !QueryOperations.isEmpty(((VotersEventAdapter) adapter).getRemovedValues());
              final NotificationData data = ((IssueVotedNotification) ServiceLocator.getBean("deprecatedVotedNotification")).createData(from, recipient, changedIssue, votes, unvote, votedSub);
              data.set("only_via_duplicate", viaCluster);
              final SendNotificationJob onVotedJob = ((IssueVotedNotification) ServiceLocator.getBean("deprecatedVotedNotification")).createSendJob(from, recipient, issue, getChangeId(), data);
              ListSequence.fromList(parcel).addElement(onVotedJob);
            }
          } else if (cat == (IssueResolvedCategory) ServiceLocator.getBean("issueResolvedCategory")) {
            // Resolution and other changes are only flagged here, and after the loop they produce
            // one combined notice instead of one per event.
            issueResolved = true;
          } else {
            issueUpdated = true;
          }
        }
        CompositeReason updatedSub = null;
        // Resolution takes precedence: a pack with a field change and a resolve gets only the
        // resolve subreason, and a pack with only comments and votes gets no update notice.
        if (issueResolved) {
          updatedSub = reason.subreason(RuleType.NOTIFY_ON_ISSUE_RESOLVE);
        } else if (issueUpdated) {
          updatedSub = reason.subreason(RuleType.NOTIFY_ON_ISSUE_UPDATE);
        }
        if (updatedSub != null) {
          final IssueChangeAdapter change = new IssueChangeAdapter(Sequence.fromIterable(adapters).where(new IWhereFilter<EventNotificationAdapter>() {
            public boolean accept(EventNotificationAdapter it) {
              return it.getEvent().isVisible();
            }
          }).toListSequence(), (Long) PrimitiveAssociationSemantics.get(lastEvent, "timestamp", null), firstEvent, lastEvent, changedIssue);
          // Unlike the created case, this needs an Assignee change in the pack, the recipient as
          // the current assignee, and no resolve event in the pack.
          final boolean assignedAndUnresolved = change.hasEvent(((CustomFieldCategory) ServiceLocator.getBean("customFieldCategory")).getName(), "Assignee") && isEqualToAssignee(changedIssue.getFieldValue(((IssueAssigneeSuppliedField) ServiceLocator.getBean("issueAssignee")).getFieldName()), recipient) && !issueResolved;
          IssueUpdatedNotification notification = assignedAndUnresolved ? (IssueUnresolvedNotification) ServiceLocator.getBean("deprecatedUnresolvedNotification") : (IssueUpdatedNotification) ServiceLocator.getBean("deprecatedUpdatedNotification");
          final NotificationData data = notification.createData(from, recipient, changedIssue, change, updatedSub);
          data.set("only_via_duplicate", viaCluster);
          final SendNotificationJob onUpdatedJob = notification.createSendJob(from, recipient, issue, getChangeId(), data);
          ListSequence.fromList(parcel).addElement(onUpdatedJob);
        }
      } finally {
        ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
      }
    }
  }

  /**
   * Null-safe equality: two nulls are equal, while a null and a non-null are not;
   * isEqualToAssignee below behaves the same way.
   */
  private static boolean isEqualToRecipient(Object first, Object second) {
    return (first != null) ? first.equals(second) : first == second;
  }

  private static boolean isEqualToAssignee(Object first, Object second) {
    return (first != null) ? first.equals(second) : first == second;
  }
}
