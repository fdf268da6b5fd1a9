/*
 * Three constants recording whether a comment was deleted, submitted or canceled.
 */
package jetbrains.charisma.smartui.comments;

public enum CommentChange {
    DELETED, SUBMITED, CANCELED
}
