/*
 * An identified record of a change to a target item, holding the author, the field changes and a
 * timestamp; getType holds a name that Type.fromString parses.
 */
package jetbrains.jetpass.api.event;

import java.util.Calendar;

import jetbrains.jetpass.api.IdItem;

/**
 * Describes a change of one item in Hub.
 */
public interface Event extends IdItem {

    String getTargetId();

    String getTargetType();

    String getTargetPresentation();

    String getAuthor();

    String getAuthorPresentation();

    String getAuthorType();

    Iterable<? extends Change> getChanges();

    /**
     * Name of the event type, see {@link Type}.
     */
    String getType();

    Calendar getTimestamp();

    enum Type {
        CREATE("create"),
        UPDATE("update"),
        REMOVE("remove");

        private final String name;

        Type(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * Accepts either the lowercase name or the constant name, ignoring case, so "Update",
         * "update" and "UPDATE" all give UPDATE; anything else, including null, throws
         * IllegalArgumentException.
         */
        public static Type fromString(String name) {
            for (Type type : values()) {
                if (type.name.equalsIgnoreCase(name) || type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown event type: " + name);
        }
    }
}
