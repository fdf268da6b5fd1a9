/*
 * Recognises renames of issue attachments: events on an IssueAttachment target whose member is
 * "name" and that carry an old value. Such events are wrapped in an AttachmentProxyEvent but get
 * no notification adapter and no REST change in either form.
 */
package jetbrains.charisma.eventDispatch;

import jetbrains.charisma.event.Event;
import jetbrains.charisma.event.security.AbstractProxyEvent;
import jetbrains.charisma.event.security.AttachmentProxyEvent;
import jetbrains.charisma.eventRest.Change;
import jetbrains.charisma.rest.IssueField;
import jetbrains.youtrack.notifications.accessData.EventNotificationAdapter;

public class AttachmentRenameCategory extends RendererProvidingCategory {
    private static final String MEMBER_NAME = "name";

    public EventNotificationAdapter createAdapter(Event event) {
        return null;
    }

    public AbstractProxyEvent createProxyEvent(Event event) {
        return new AttachmentProxyEvent(event, this);
    }

    public Change marshall(Event event) {
        return null;
    }

    public IssueField marshallCompat(Event event) {
        return null;
    }

    @Override
    protected String getEntityType() {
        return "IssueAttachment";
    }

    public boolean match(Event event) {
        // A null old value fails the match, so the event is left for the categories after this
        // one.
        return super.match(event) && MEMBER_NAME.equals(event.getMemberName())
                && event.getOldPropertyValue() != null;
    }
}
