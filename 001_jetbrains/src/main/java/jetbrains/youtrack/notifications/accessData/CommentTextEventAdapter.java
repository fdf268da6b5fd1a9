/*
 * Wraps an event whose target is an issue comment and fires watch rules of type
 * NOTIFY_ON_COMMENT_POST.
 */
package jetbrains.youtrack.notifications.accessData;

import jetbrains.charisma.event.Event;
import jetbrains.charisma.smartui.watchFolder.RuleType;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * A comment posted or edited.
 */
public class CommentTextEventAdapter extends EventNotificationAdapter {
  public CommentTextEventAdapter(Event event) {
    // Comment events fire comment-post rules, not issue-update rules.
    super(event, RuleType.NOTIFY_ON_COMMENT_POST);
  }

  public Entity getComment() {
    // The event target, cast to "IssueComment" with DnqUtils.cast.
    return DnqUtils.cast(event.getTarget(), "IssueComment");
  }
}
