/*
 * Builds the template data for a notification about a mail from a sender, holding only the
 * recipient entity and the sender's address.
 */
package jetbrains.youtrack.mailbox.notifications;

import static jetbrains.youtrack.mailbox.notifications.References.FROM_EMAIL_REFERENCE;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.notifications.model.FreemarkerData;

import org.jetbrains.annotations.NotNull;

public class MailboxBadUserNotificationData extends FreemarkerData {

    private MailboxBadUserNotificationData() {
    }

    /**
     * fromEmail is passed to set as given, with no null check, unlike the annotated recipient.
     */
    public static MailboxBadUserNotificationData create(@NotNull Entity to, String fromEmail) {
        MailboxBadUserNotificationData data = new MailboxBadUserNotificationData();
        data.set("to", to);
        data.set(FROM_EMAIL_REFERENCE, fromEmail);
        return data;
    }

}
