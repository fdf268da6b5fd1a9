/*
 * Keeps a persistent SeenMessage record of each fetched mail message per mailbox, with a status
 * saying what processing did with it. Each public factory goes through createSeenMessage, which
 * reuses the record already stored for that message id in the mailbox or builds one linked to the
 * mailbox. It then clears issue, comment and userLogin and sets the status, and the factory fills
 * in only the links its outcome needs. The static constructor fetches the instance that run
 * registers under the entity type, so run has to come first.
 */
package jetbrains.youtrack.mailbox.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import javax.mail.MessagingException;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.mailbox.fetch.FetchedMessage;

public class SeenMessageImpl  extends BasePersistentClassImpl {
    /**
     * Registers this object under "SeenMessage" so the static constructor can look it up and call
     * _constructor on it.
     */
    public void run() {
        DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
    }

    private static String __ENTITY_TYPE__ = "SeenMessage";

    /**
     * Creates the entity and stores id, date and sender, with the date kept under "recieveDate".
     * It is then added to the mailbox's seenMessages, which is the set findMessage searches.
     */
    protected Entity _constructor(Entity mailbox, String id, Long recievedDate, String fromEmail, String _entityType_) {
        final Entity result = super._constructor(_entityType_);
        PrimitiveAssociationSemantics.set(result, "id", id, String.class);
        PrimitiveAssociationSemantics.set(result, "recieveDate", recievedDate);
        PrimitiveAssociationSemantics.set(result, "fromEmail", fromEmail, String.class);
        DirectedAssociationSemantics.createToMany(mailbox, "seenMessages", result);
        return result;
    }

    private static Entity constructor(Entity mailbox, String id, Long recievedDate, String fromEmail) {
        return ((SeenMessageImpl)DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(mailbox, id, recievedDate, fromEmail, __ENTITY_TYPE__);
    }

    @SuppressWarnings("UnusedParameters")
    public static Entity issueCreated(Entity mailbox, FetchedMessage message, Entity issue) throws MessagingException {
        // userLogin takes the reporter's login, and "<no user>" is passed as the fallback value
        // for the read.
        Entity _this = createSeenMessage(mailbox, message, SeenMessageStatusImpl.ISSUE_CREATED.get());
        DirectedAssociationSemantics.setToOne(_this, "issue", issue);
        PrimitiveAssociationSemantics.set(_this, "userLogin", PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "reporter"), "login", String.class, "<no user>"), String.class);
        return _this;
    }

    @SuppressWarnings("UnusedParameters")
    public static Entity commentCreated(Entity mailbox, FetchedMessage message, Entity comment) throws MessagingException {
        Entity _this = createSeenMessage(mailbox, message, SeenMessageStatusImpl.COMMENT_CREATED.get());
        // The issue link is taken from the comment itself, so the record points at both the
        // comment and the issue it belongs to.
        DirectedAssociationSemantics.setToOne(_this, "issue", AssociationSemantics.getToOne(comment, "issue"));
        DirectedAssociationSemantics.setToOne(_this, "comment", comment);
        PrimitiveAssociationSemantics.set(_this, "userLogin", PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(comment, "author"), "login", String.class, "<no user>"), String.class);
        return _this;
    }

    @SuppressWarnings("UnusedParameters")
    public static Entity autoReply(Entity mailbox, FetchedMessage message, Entity issue) throws MessagingException {
        Entity _this = createSeenMessage(mailbox, message, SeenMessageStatusImpl.AUTO_REPLY_ATTACHED.get());
        DirectedAssociationSemantics.setToOne(_this, "issue", issue);
        PrimitiveAssociationSemantics.set(_this, "userLogin", PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "reporter"), "login", String.class, "<no user>"), String.class);
        return _this;
    }

    @SuppressWarnings("UnusedParameters")
    public static Entity youtrackNotification(Entity mailbox, FetchedMessage message, Entity issue) throws MessagingException {
        Entity _this = createSeenMessage(mailbox, message, SeenMessageStatusImpl.YOUTRACK_NOTIFICATION.get());
        DirectedAssociationSemantics.setToOne(_this, "issue", issue);
        // A notification may arrive without an issue. In that case the reporter is not read and
        // userLogin stays null as createSeenMessage left it.
        if (!EntityOperations.equals(issue, null)) {
            PrimitiveAssociationSemantics.set(_this, "userLogin", PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "reporter"), "login", String.class, "<no user>"), String.class);
        }
        return _this;
    }

    @SuppressWarnings("UnusedParameters")
    public static Entity filteredMessage(Entity mailbox, FetchedMessage message) throws MessagingException {
        // Only the status is set here, so issue, comment and userLogin stay cleared.
        Entity _this = createSeenMessage(mailbox, message, SeenMessageStatusImpl.FILTERED_MESSAGE.get());
        return _this;
    }

    @SuppressWarnings("UnusedParameters")
    public static Entity invalidEmailFormat(Entity mailbox, FetchedMessage message) throws MessagingException {
        Entity _this = createSeenMessage(mailbox, message, SeenMessageStatusImpl.INVALID_EMAIL_FORMAT.get());
        return _this;
    }

    @SuppressWarnings("UnusedParameters")
    public static Entity fromBannedUser(Entity mailbox, FetchedMessage message, Entity user) throws MessagingException {
        Entity _this = createSeenMessage(mailbox, message, SeenMessageStatusImpl.BANNED_USER.get());
        // The login comes from the given user rather than from an issue, because no issue is
        // created for this outcome.
        PrimitiveAssociationSemantics.set(_this, "userLogin", PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>"), String.class);
        return _this;
    }

    @SuppressWarnings("UnusedParameters")
    public static Entity noPermissionsUser(Entity mailbox, FetchedMessage message, Entity user) throws MessagingException {
        Entity _this = createSeenMessage(mailbox, message, SeenMessageStatusImpl.NO_PERMISSIONS_USER.get());
        PrimitiveAssociationSemantics.set(_this, "userLogin", PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>"), String.class);
        return _this;
    }

    @SuppressWarnings("UnusedParameters")
    public static Entity commandFailed(Entity mailbox, FetchedMessage message) throws MessagingException {
        // No issue is known for this failure, so the record holds the status alone.
        Entity _this = createSeenMessage(mailbox, message, SeenMessageStatusImpl.COMMAND_FAILED.get());
        return _this;
    }

    /**
     * A failed command on a message that did reach an issue; the record keeps the issue.
     */
    public static Entity commandFailed(Entity mailbox, FetchedMessage message, Entity issue) throws MessagingException {
        // Unlike the two-argument overload, this keeps the issue link, but userLogin stays null.
        Entity _this = createSeenMessage(mailbox, message, SeenMessageStatusImpl.COMMAND_FAILED.get());
        DirectedAssociationSemantics.setToOne(_this, "issue", issue);
        return _this;
    }

    @SuppressWarnings("UnusedParameters")
    private static Entity createSeenMessage(Entity mailbox, FetchedMessage message, Entity status) throws MessagingException {
        // Reusing the record means a message processed again gets its outcome overwritten instead
        // of a second record. For example, a message first stored as FILTERED_MESSAGE and later as
        // COMMAND_FAILED ends up as one record with the later status.
        Entity _this = findMessage(mailbox, message.getId());
        if (EntityOperations.equals(_this, null)) {
            String fromEmail = "";
            try {
                // Sender and date are read only when the record is new, so an existing record
                // keeps the values it was created with.
                fromEmail = message.getFromEmail();
            } catch (MessagingException ignored) {}
            // an unreadable sender address is stored as empty
            _this = constructor(mailbox, message.getId(), message.getRecievedDate(), fromEmail);
        }
        // A reused record may still hold links from an earlier outcome. Without these clears, a
        // record once ISSUE_CREATED and then reprocessed as FILTERED_MESSAGE would keep its old
        // issue and login.
        DirectedAssociationSemantics.setToOne(_this, "issue", null);
        DirectedAssociationSemantics.setToOne(_this, "comment", null);
        PrimitiveAssociationSemantics.set(_this, "userLogin", null, String.class);
        DirectedAssociationSemantics.setToOne(_this, "status", status);
        return _this;
    }

    /**
     * The record of a message this one refers to (reply or reference): first in this mailbox, then
     * in any mailbox.
     */
    public static Entity findRelatedMessage(Entity mailbox, String messageId) {
        Entity message = findMessage(mailbox, messageId);
        if (EntityOperations.equals(message, null)) {
            // The fallback query runs over every SeenMessage, with no mailbox scope. If several
            // mailboxes saw the same id, getFirst returns whichever record the query yields first.
            message = QueryOperations.getFirst(QueryOperations.query(null, "SeenMessage", new PropertyEqual("id", messageId)));
        }
        return message;
    }

    public static Entity findMessage(Entity mailbox, String messageId) {
        // The search is limited to this mailbox's seenMessages, so a record with the same id in
        // another mailbox does not match.
        return QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(mailbox, "seenMessages"), "SeenMessage", new PropertyEqual("id", messageId)));
    }

}
