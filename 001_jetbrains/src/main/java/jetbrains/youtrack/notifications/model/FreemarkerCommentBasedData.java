package jetbrains.youtrack.notifications.model;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * FreemarkerData based on a comment, used when commeting or operating on the comment is involved
 */
public class FreemarkerCommentBasedData extends FreemarkerData {

    /**
     * The comment the data is based on
     */
    private Entity comment;
    /**
     * The template lookup may need the issue itself
     */
    private Entity threadIssue;
    /**
     * In case the comment was updated
     */
    private boolean commentUpdated;
    /**
     * The version to know whether the instance will be up-to date
     */
    private int version;

    public FreemarkerCommentBasedData(Entity comment, boolean commentUpdated) {
        // The superclass context and resolver are built for the comment's issue, so every later
        // set() wraps against that issue.
        super(((IssueCommentImpl) DnqUtils.getPersistentClassInstance(comment, "IssueComment")).getIssue(comment));

        // Starts at 1 and grows by one per merge; it appears only in toString.
        this.version = 1;

        this.comment = comment;
        this.threadIssue = ((IssueCommentImpl) DnqUtils.getPersistentClassInstance(comment, "IssueComment")).getIssue(comment);
        this.commentUpdated = commentUpdated;

        set(ISSUE_REFERENCE, this.threadIssue);
        set(COMMENT_UPDATED_REFERENCE, commentUpdated);
        set(COMMENT_REFERENCE, comment);

        set("wiki", new WikiDirectiveModel(threadIssue));
    }

    /**
     * oldData must be a FreemarkerCommentBasedData, or the cast fails. The old data's
     * commentUpdated flag replaces this one. Example: merging onto old data at version 2 gives
     * version 3.
     */
    public void merge(NotificationTemplateData oldData) {
        this.version = ((FreemarkerCommentBasedData) oldData).version + 1;
        this.commentUpdated = ((FreemarkerCommentBasedData) oldData).commentUpdated;

        set(COMMENT_UPDATED_REFERENCE, commentUpdated);
    }

    /**
     * Not actual once the issue is removed or is a draft, or when the user cannot read the
     * comment.
     */
    public boolean isActualFor(Entity user) {
        //the thread issue must not be removed or be a draft,
        //and the comment must be visible to the user
        return !EntityOperations.isRemoved(threadIssue) &&
                !((IssueImpl) DnqUtils.getPersistentClassInstance(threadIssue, "Issue")).isDraft(threadIssue) &&
                hasVisibleChangesFor(user);
    }

    /**
     * Checks that the user can read the comment
     *
     * @param user
     * @return
     */
    public boolean hasVisibleChangesFor(Entity user) {
        return ((IssueCommentImpl) DnqUtils.getPersistentClassInstance(comment, "IssueComment")).isAccessible(user, OperationImpl.READ.get(), comment);
    }

    /**
     * We use the toString in logging, make it reasonable
     *
     * @return
     */
    public String toString() {
        // Example output: "[<comment id>:3]" after two merges.
        return "[" + comment.getId() + ":" + version + "]";
    }
}
