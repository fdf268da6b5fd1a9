/*
 * Adds role management and permission checks to a remote DAO for items that hold roles. Role
 * changes go to the server through the abstract doCreateRole and doDeleteRole methods, and a
 * client error is turned into a DataAccessException tied to the holder id. After each change,
 * getRemoteAPI().syncNow() runs before anything is read back, so the returned role comes from the
 * freshly synced role DAO and not from the server reply. Permission checks use the shared
 * permission cache with a query built by the subclass.
 */
package jetbrains.jetpass.dao.remote.api;

import com.sun.jersey.api.client.UniformInterfaceException;

import jetbrains.jetpass.api.authority.AuthorityHolder;
import jetbrains.jetpass.api.security.Permission;
import jetbrains.jetpass.api.security.Project;
import jetbrains.jetpass.api.security.ProjectRole;
import jetbrains.jetpass.api.security.Resource;
import jetbrains.jetpass.api.security.Space;
import jetbrains.jetpass.api.security.SpaceRole;
import jetbrains.jetpass.client.BaseField;
import jetbrains.jetpass.client.FieldPartial;
import jetbrains.jetpass.client.accounts.Partial;
import jetbrains.jetpass.dao.api.DataAccessException;
import jetbrains.jetpass.dao.api.authority.AuthorityHolderDAO;
import jetbrains.jetpass.dao.api.permissionCache.PermissionQuery;
import jetbrains.jetpass.dao.remote.api.security.RemoteProjectRoleDAO;
import jetbrains.jetpass.dao.remote.api.security.RemoteSpaceRoleDAO;
import jetbrains.jetpass.rest.dto.ProjectRoleJSON;
import jetbrains.jetpass.rest.dto.SpaceRoleJSON;

import org.jetbrains.annotations.Nullable;

public abstract class RemoteAuthHolderNamedMutableDAO<I extends AuthorityHolder, J extends I, F extends BaseField>
        extends RemoteNamedMutableDAO<I, J, F>
        implements AuthorityHolderDAO<I> {

    /**
     * The server is asked only for the ID of a created role, because the full role is then read
     * through the role DAO.
     */
    @Deprecated
    private FieldPartial<Partial.SpaceRole> spaceRolePartial =
            Partial.spaceRole(Partial.SpaceRole.ID);
    private FieldPartial<Partial.ProjectRole> projectRolePartial =
            Partial.projectRole(Partial.ProjectRole.ID);

    public RemoteAuthHolderNamedMutableDAO(FieldPartial<F> dtoPartial) {
        super(dtoPartial);
    }

    @Deprecated
    public SpaceRole addRole(String authorityHolderId, SpaceRole spaceRole) throws DataAccessException {
        // Resolves the holder first, so an unknown holder id fails before any role is created on
        // the server.
        getNotNull(authorityHolderId);
        RemoteSpaceRoleDAO spaceRoleDAO = getRemoteAPI().getSpaceRoleDAO();
        final SpaceRoleJSON added;
        try {
            // Passes the input through unchanged if it is already a SpaceRoleJSON, and otherwise
            // copies it into one.
            added = doCreateRole(authorityHolderId, toJSON(spaceRole), spaceRolePartial);
        } catch (UniformInterfaceException ex) {
            // Client errors from the server are reported against the holder id, not the role.
            throw wrapClientException(ex, authorityHolderId);
        }
        // Syncs before the lookup below so that the space role DAO can see the role just created.
        getRemoteAPI().syncNow();
        return spaceRoleDAO.get(added.getId());
    }

    /**
     * Works like the space role variant: it checks the holder, creates the role on the server
     * asking only for its ID, syncs, and then returns the role DAO's copy for that ID.
     */
    public ProjectRole addRole(String authorityHolderId, ProjectRole projectRole) throws DataAccessException {
        getNotNull(authorityHolderId);
        RemoteProjectRoleDAO projectRoleDAO = getRemoteAPI().getProjectRoleDAO();
        final ProjectRoleJSON added;
        try {
            added = doCreateRole(authorityHolderId, toJSON(projectRole), projectRolePartial);
        } catch (UniformInterfaceException ex) {
            throw wrapClientException(ex, authorityHolderId);
        }
        getRemoteAPI().syncNow();
        return projectRoleDAO.get(added.getId());
    }

    public void removeRole(String authorityHolderId, String projectRoleId) throws DataAccessException {
        getNotNull(authorityHolderId);
        // Resolving the role through the project role DAO makes an unknown role id fail before any
        // delete request is sent.
        ProjectRole role = getRemoteAPI().getProjectRoleDAO().getNotNull(projectRoleId);
        try {
            doDeleteRole(authorityHolderId, role.getId());
        } catch (UniformInterfaceException ex) {
            throw wrapClientException(ex, authorityHolderId);
        }
        // The sync runs only when the delete succeeded, because a failed delete has already
        // thrown.
        getRemoteAPI().syncNow();
    }

    @Override
    public boolean hasPermission(String authorityHolderId, @Nullable Permission permission, @Nullable Resource resource) {
        return getRemoteAPI().getPermissionCache().hasPermission(getPermissionQuery(authorityHolderId), permission, resource);
    }

    public boolean hasPermission(String authorityHolderId, @Nullable Permission permission, @Nullable Space space) {
        return getRemoteAPI().getPermissionCache().hasPermission(getPermissionQuery(authorityHolderId), permission, space);
    }

    @Override
    public boolean hasPermission(String authorityHolderId, @Nullable Permission permission, @Nullable Project project) {
        return getRemoteAPI().getPermissionCache().hasPermission(getPermissionQuery(authorityHolderId), permission, project);
    }

    /**
     * Builds the permission cache query for the given holder. Each hasPermission overload uses it.
     */
    public abstract PermissionQuery getPermissionQuery(String userId);

    @Deprecated
    protected abstract SpaceRoleJSON doCreateRole(String authorityHolderId,
                                                  SpaceRoleJSON spaceRole,
                                                  FieldPartial<Partial.SpaceRole> partial);

    protected abstract ProjectRoleJSON doCreateRole(String authorityHolderId,
                                                    ProjectRoleJSON projectRole,
                                                    FieldPartial<Partial.ProjectRole> partial);

    /**
     * Removes the role link on the server. A failure surfaces as UniformInterfaceException, which
     * the callers wrap.
     */
    protected abstract void doDeleteRole(String authorityHolderId, String projectRoleId);

    @Deprecated
    protected SpaceRoleJSON toJSON(SpaceRole spaceRole) {
        return spaceRole instanceof SpaceRoleJSON ? (SpaceRoleJSON) spaceRole : new SpaceRoleJSON(spaceRole);
    }

    protected ProjectRoleJSON toJSON(ProjectRole projectRole) {
        return projectRole instanceof ProjectRoleJSON ? (ProjectRoleJSON) projectRole : new ProjectRoleJSON(projectRole);
    }
}
