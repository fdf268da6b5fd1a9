/*
 * Builds the template data for an issue submitted from incoming mail. The issue goes both to the
 * superclass and under the "issue" key, along with the recipient. The new-user and password pair
 * is added only when a password is given, and the quoted body only when present.
 */
package jetbrains.youtrack.mailbox.notifications;

import static jetbrains.youtrack.mailbox.notifications.References.IN_REPLY_TEXT_REFERENCE;
import static jetbrains.youtrack.mailbox.notifications.References.NEW_USER_REFERENCE;
import static jetbrains.youtrack.mailbox.notifications.References.PASSWORD_REFERENCE;
import static jetbrains.youtrack.mailbox.notifications.References.RULE_MAINTAINER_REFERENCE;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.notifications.model.FreemarkerData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MailboxSubmittedIssueNotificationData extends FreemarkerData {

    private MailboxSubmittedIssueNotificationData(Entity issue) {
        // Here the issue itself is passed to the superclass, whereas the comment variant passes
        // the comment's linked issue.
        super(issue);
    }

    public static MailboxSubmittedIssueNotificationData create(@NotNull Entity issue, @NotNull Entity to, @Nullable String password, @Nullable String quotedBody, @Nullable Entity ruleMaintainer) {
        MailboxSubmittedIssueNotificationData data = new MailboxSubmittedIssueNotificationData(issue);
        data.set("issue", issue);
        data.set("to", to);
        if (password != null) {
            // The recipient doubles as the new user whenever a password is supplied.
            data.set(NEW_USER_REFERENCE, to);
            data.set(PASSWORD_REFERENCE, password);
        }
        if (quotedBody != null) {
            data.set(IN_REPLY_TEXT_REFERENCE, quotedBody);
        }
        // Set unconditionally, so a null maintainer is passed to set as null rather than skipped.
        data.set(RULE_MAINTAINER_REFERENCE, ruleMaintainer);
        return data;
    }

}
