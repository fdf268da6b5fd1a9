/*
 * Holds the shared keys under which the mailbox notification classes set their template values;
 * the "to", "issue" and "comment" keys are written as literals instead.
 */
package jetbrains.youtrack.mailbox.notifications;

public class References {

    public static final String NEW_USER_REFERENCE = "newUser";
    public static final String PASSWORD_REFERENCE = "password";
    public static final String IN_REPLY_TEXT_REFERENCE = "inReplyToMessageText";
    public static final String RULE_MAINTAINER_REFERENCE = "ruleMaintainer";
    public static final String FROM_EMAIL_REFERENCE = "fromEmail";
    public static final String COMMAND_LIST_REFERENCE = "commandList";
    public static final String MIN_FETCHING_INTERVAL_REFERENCE = "minFetchingInterval";

    /**
     * The constructor is private, so the class is never instantiated and only its constants are
     * used.
     */
    private References() {
    }
}
