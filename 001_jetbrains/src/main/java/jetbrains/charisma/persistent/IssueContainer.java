/*
 * Abstract source of an issue entity; getId throws unless a subclass overrides it.
 */
package jetbrains.charisma.persistent;

import jetbrains.exodus.entitystore.Entity;

public abstract class IssueContainer {
    abstract public Entity getIssue();

    public String getId() {
        throw new UnsupportedOperationException();
    }
}
