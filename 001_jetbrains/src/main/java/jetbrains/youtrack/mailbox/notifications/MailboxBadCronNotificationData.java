/*
 * Builds the template data for a notification about a mailbox's fetch schedule, carrying the
 * recipient and the minimum fetch interval taken from the mailbox constant.
 */
package jetbrains.youtrack.mailbox.notifications;

import static jetbrains.youtrack.mailbox.notifications.References.MIN_FETCHING_INTERVAL_REFERENCE;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.mailbox.persistent.MailboxImpl;
import jetbrains.youtrack.notifications.model.FreemarkerData;

import org.jetbrains.annotations.NotNull;

public class MailboxBadCronNotificationData extends FreemarkerData {

    private MailboxBadCronNotificationData() {
    }

    public static MailboxBadCronNotificationData create(@NotNull Entity to) {
        MailboxBadCronNotificationData data = new MailboxBadCronNotificationData();
        data.set("to", to);
        // Divides the constant by 60 using integer division, so any remainder is dropped. For
        // example, a constant of 150 would give 2.
        data.set(MIN_FETCHING_INTERVAL_REFERENCE, MailboxImpl.MIN_INTERVAL_BETWEEN_FETCHES_FOR_HOSTED_YOUTRACK / 60);
        return data;
    }

}
