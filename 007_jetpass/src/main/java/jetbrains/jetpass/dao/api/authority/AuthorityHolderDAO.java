/*
 * Extends item lookup for role holders with adding and removing roles by holder id, and with
 * permission checks against a resource, a space or a project.
 */
package jetbrains.jetpass.dao.api.authority;

import jetbrains.jetpass.api.authority.AuthorityHolder;
import jetbrains.jetpass.api.security.Permission;
import jetbrains.jetpass.api.security.Project;
import jetbrains.jetpass.api.security.ProjectRole;
import jetbrains.jetpass.api.security.Resource;
import jetbrains.jetpass.api.security.Space;
import jetbrains.jetpass.api.security.SpaceRole;
import jetbrains.jetpass.dao.api.DAO;
import jetbrains.jetpass.dao.api.DataAccessException;

public interface AuthorityHolderDAO<T extends AuthorityHolder> extends DAO<T> {

    @Deprecated
    SpaceRole addRole(String authorityHolderId, SpaceRole spaceRole) throws DataAccessException;

    /**
     * Returns a ProjectRole, as the deprecated variant returns a SpaceRole; both may throw
     * DataAccessException.
     */
    ProjectRole addRole(String authorityHolderId, ProjectRole projectRole) throws DataAccessException;

    /**
     * Removes a role by project role id only; there is no space-role counterpart.
     */
    void removeRole(String authorityHolderId, String projectRoleId) throws DataAccessException;

    /**
     * The three overloads differ only in the scope object, and the Space overload is deprecated.
     */
    boolean hasPermission(String authorityHolderId, Permission permission, Resource resource);

    @Deprecated
    boolean hasPermission(String authorityHolderId, Permission permission, Space space);

    boolean hasPermission(String authorityHolderId, Permission permission, Project project);
}
