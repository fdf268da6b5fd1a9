/*
 * Variant of the tag analyzer that builds its notification through the
 * deprecatedTaggedNotification bean. For each recipient it fills the notification data, marks it
 * as not sent only through a duplicate, picks a tagged or untagged header from the untag flag and
 * adds one send job keyed by the tag's id string.
 */
package jetbrains.youtrack.notifications.analyzer;

import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.notifications.main.IssueTaggedNotification;
import jetbrains.youtrack.notifications.main.NotificationData;
import jetbrains.youtrack.notifications.sending.CharismaNotificationHeader;
import jetbrains.youtrack.notifications.sending.SendNotificationJob;

@Deprecated
public class DeprecatedTagAnalyzerJob extends TagAnalyzerJob {
  @Deprecated
  public DeprecatedTagAnalyzerJob(Entity issue, Entity changeAuthor, Entity tag, Entity tagger, long timestamp, boolean untag) {
    super(issue, changeAuthor, tag, tagger, timestamp, untag);
  }

  @Override
  protected void appendSendJobs(Entity to, CompositeReason reason, List<SendNotificationJob> parcel) {
    IssueTaggedNotification tagNotification = (IssueTaggedNotification) ServiceLocator.getBean("deprecatedTaggedNotification");
    NotificationData data = tagNotification.createData(from, to, changedIssue, tag, untag, reason);
    data.set("only_via_duplicate", false);
    // untag true selects ISSUE_UNTAGGED, false selects ISSUE_TAGGED.
    data.set("header", (untag ? CharismaNotificationHeader.ISSUE_UNTAGGED : CharismaNotificationHeader.ISSUE_TAGGED));
    // The job is created for the issue field, while the data above is built from changedIssue.
    ListSequence.fromList(parcel).addElement(tagNotification.createSendJob(from, to, issue, tag.toIdString(), data));
  }
}
