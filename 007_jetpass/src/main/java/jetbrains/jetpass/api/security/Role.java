package jetbrains.jetpass.api.security;

import jetbrains.jetpass.api.NamedItem;

/**
 * Represents a role in the system.
 */
public interface Role extends NamedItem {

    /**
     * Returns description of the role.
     *
     * @return description of the role.
     */
    String getDescription();

    /**
     * Returns permissions granted to the role.
     *
     * @return permissions granted to the role.
     */
    Iterable<? extends Permission> getPermissions();
}
