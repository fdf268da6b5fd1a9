package jetbrains.jetpass.api.authority;

import jetbrains.jetpass.api.security.Project;
import jetbrains.jetpass.api.security.Space;

/**
 * Represents a user group.
 */
public interface UserGroup extends AuthorityHolder {

    /**
     * Returns human-readable description of the user group.
     *
     * @return human-readable description of the user group.
     */
    String getDescription();

    /**
     * Returned as a plain string rather than a URI, so no format check happens at this level.
     */
    String getIconUrl();

    /**
     * Returns true when a user should be added to the group automatically
     *
     * @return true when a user should be added to the group automatically
     */
    Boolean isAutoJoin();

    /**
     * Parent group.
     *
     * @return parent group.
     */
    UserGroup getParent();

    /**
     * Subgroups.
     *
     * @return subgroups.
     */
    Iterable<? extends UserGroup> getSubgroups();

    /**
     * Users.
     *
     * @return users.
     */
    Iterable<? extends User> getUsers();

    /**
     * Deprecated and kept for existing callers; new code should not depend on it.
     */
    @Deprecated
    Space getSpace();

    Project getProject();
}
