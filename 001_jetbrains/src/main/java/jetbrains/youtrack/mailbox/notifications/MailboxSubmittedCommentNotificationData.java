/*
 * Builds the template data for a comment created from incoming mail. The superclass receives the
 * issue linked to the comment, while the comment, the recipient and the optional extras are set as
 * named values. The new-user and password pair is added only when a password is given, and the
 * quoted reply only when a reply body is given.
 */
package jetbrains.youtrack.mailbox.notifications;

import static jetbrains.youtrack.mailbox.notifications.References.IN_REPLY_TEXT_REFERENCE;
import static jetbrains.youtrack.mailbox.notifications.References.NEW_USER_REFERENCE;
import static jetbrains.youtrack.mailbox.notifications.References.PASSWORD_REFERENCE;
import static jetbrains.youtrack.mailbox.notifications.References.RULE_MAINTAINER_REFERENCE;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.notifications.model.FreemarkerData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MailboxSubmittedCommentNotificationData extends FreemarkerData {

    private MailboxSubmittedCommentNotificationData(Entity comment) {
        // Follows the comment's to-one "issue" association and hands that issue, not the comment,
        // to the superclass constructor.
        super(AssociationSemantics.getToOne(comment, "issue"));
    }

    public static MailboxSubmittedCommentNotificationData create(@NotNull Entity comment, @NotNull Entity to, @Nullable String password, @Nullable String replyBody, @Nullable Entity ruleMaintainer) {
        MailboxSubmittedCommentNotificationData data = new MailboxSubmittedCommentNotificationData(comment);
        data.set("comment", comment);
        data.set("to", to);
        if (password != null) {
            // The recipient is also set as the new user, which ties the password to the account
            // receiving this mail.
            data.set(NEW_USER_REFERENCE, to);
            data.set(PASSWORD_REFERENCE, password);
        }
        if (replyBody != null) {
            data.set(IN_REPLY_TEXT_REFERENCE, replyBody);
        }
        // Unlike the password and the reply text, the rule maintainer is set even when it is null.
        data.set(RULE_MAINTAINER_REFERENCE, ruleMaintainer);
        return data;
    }

}
