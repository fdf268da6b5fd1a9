/*
 * Filters attachment events per viewer: the event's target is cast to an attachment, and the event
 * shows only when both the inherited check and the attachment's own READ check pass for the
 * resident user.
 */
package jetbrains.charisma.event.security;

import jetbrains.charisma.event.Event;
import jetbrains.charisma.eventDispatch.EventCategory;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * An attachment event, visible to whoever may read the attachment.
 */
public class AttachmentProxyEvent extends AbstractProxyEvent {
  public AttachmentProxyEvent(Event event, EventCategory category) {
    super(event, category);
  }

  public boolean isVisible() {
    Entity attachment = DnqUtils.cast(getTarget(), "IssueAttachment");
    // The && short-circuits, so the attachment's READ check runs only after the inherited
    // visibility check has passed; the resident user is passed in explicitly.
    return super.isVisible() && ((IssueAttachmentImpl) DnqUtils.getPersistentClassInstance(attachment, "IssueAttachment")).isAccessible(CurrentUserResidence.getResident(), Operation.READ, attachment);
  }
}
