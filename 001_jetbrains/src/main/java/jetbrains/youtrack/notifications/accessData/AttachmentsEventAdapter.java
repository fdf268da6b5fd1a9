/*
 * Wraps an event whose target is an issue attachment and fires watch rules of type
 * NOTIFY_ON_ISSUE_UPDATE.
 */
package jetbrains.youtrack.notifications.accessData;

import jetbrains.charisma.event.Event;
import jetbrains.charisma.smartui.watchFolder.RuleType;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * An attachment added to or removed from an issue.
 */
public class AttachmentsEventAdapter extends EventNotificationAdapter {
  public AttachmentsEventAdapter(Event event) {
    // Attachment changes count as issue updates for watch rules.
    super(event, RuleType.NOTIFY_ON_ISSUE_UPDATE);
  }

  public Entity getAttachment() {
    // The event target, cast to "IssueAttachment" with DnqUtils.cast.
    return DnqUtils.cast(event.getTarget(), "IssueAttachment");
  }
}
