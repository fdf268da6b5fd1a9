/*
 * Lists the kinds of change a notification can report, each with a human-readable description and
 * a short two-letter id.
 */
package jetbrains.youtrack.notifications.jobs;

public enum NotifiableChangeType {
    ISSUE("Issue created or updated", "IS"), COMMENT("Comment posted or edited", "CM"),
    VOTES("Votes changed", "VT"), TAGGING("Tagged ro untagged", "TA");

    String decription;
    String id;

    NotifiableChangeType (String desc, String id) {
        decription = desc;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getDescription() {
        return decription;
    }

}
