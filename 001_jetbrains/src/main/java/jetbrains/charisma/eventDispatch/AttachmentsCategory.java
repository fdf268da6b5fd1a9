/*
 * Handles attachments being added to or removed from an issue: events on an IssueAttachment target
 * whose event type is ADD or REMOVE. Each such event gets an AttachmentsEventAdapter for
 * notifications and an AttachmentChange as its REST change. The older field form is an
 * AttachmentChangeField built from the event's removed and added links.
 */
package jetbrains.charisma.eventDispatch;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.event.Event;
import jetbrains.charisma.event.EventTypeImpl;
import jetbrains.charisma.event.security.AbstractProxyEvent;
import jetbrains.charisma.event.security.AttachmentProxyEvent;
import jetbrains.charisma.eventRest.AttachmentChange;
import jetbrains.charisma.eventRest.Change;
import jetbrains.charisma.rest.AttachmentChangeField;
import jetbrains.charisma.rest.IssueField;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.notifications.accessData.AttachmentsEventAdapter;
import jetbrains.youtrack.notifications.accessData.EventNotificationAdapter;

public class AttachmentsCategory extends RendererProvidingCategory {

    public EventNotificationAdapter createAdapter(Event event) {
        return new AttachmentsEventAdapter(event);
    }

    public AbstractProxyEvent createProxyEvent(Event event) {
        return new AttachmentProxyEvent(event, this);
    }

    public Change marshall(Event event) {
        return new AttachmentChange(event);
    }

    public IssueField marshallCompat(Event event) {
        return new AttachmentChangeField(event.getRemovedLinks(), event.getAddedLinks());
    }

    @Override
    protected String getEntityType() {
        return "IssueAttachment";
    }

    @Override
    public boolean match(Event event) {
        if (super.match(event)) {
            Entity eventType = event.getType();
            // Any other event type on an attachment, such as a property change like a rename,
            // returns false here and can be claimed by another category.
            return EntityOperations.equals(eventType, EventTypeImpl.ADD.get()) || EntityOperations.equals(eventType, EventTypeImpl.REMOVE.get());
        }
        return false;
    }
}
