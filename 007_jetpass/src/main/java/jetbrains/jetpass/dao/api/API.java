package jetbrains.jetpass.dao.api;

import jetbrains.jetpass.dao.api.authority.AuthModuleDAO;
import jetbrains.jetpass.dao.api.authority.UserDAO;
import jetbrains.jetpass.dao.api.authority.UserDetailsDAO;
import jetbrains.jetpass.dao.api.authority.UserGroupDAO;
import jetbrains.jetpass.dao.api.event.EventDAO;
import jetbrains.jetpass.dao.api.security.PermissionDAO;
import jetbrains.jetpass.dao.api.security.ProjectDAO;
import jetbrains.jetpass.dao.api.security.ProjectRoleDAO;
import jetbrains.jetpass.dao.api.security.ResourceDAO;
import jetbrains.jetpass.dao.api.security.RoleDAO;
import jetbrains.jetpass.dao.api.security.SpaceDAO;
import jetbrains.jetpass.dao.api.security.SpaceRoleDAO;
import jetbrains.jetpass.dao.api.settings.SettingsDAO;
import jetbrains.jetpass.dao.api.ssl.CertificateDAO;
import jetbrains.jetpass.dao.api.ssl.KeyStoreDAO;

import org.jetbrains.annotations.NotNull;

/**
 * Public API to write to Hub-like services internal database
 */
public interface API {
    /**
     * Returns event data access object connected to the storage.
     *
     * @return event data access object connected to the storage.
     */
    @NotNull
    EventDAO getEventDAO();

    /**
     * Returns service data access object connected to the storage.
     *
     * @return service data access object connected to the storage.
     */
    @NotNull
    ServiceDAO getServiceDAO();

    /**
     * Returns resource data access object connected to the storage.
     *
     * @return resource data access object connected to the storage.
     */
    @NotNull 
    ResourceDAO getResourceDAO();

    /**
     * Returns space role data access object connected to the storage.
     *
     * @return space role data access object connected to the storage.
     */
    @Deprecated
    @NotNull 
    SpaceRoleDAO getSpaceRoleDAO();

    /**
     * Returns project role data access object connected to the storage.
     *
     * @return project role data access object connected to the storage.
     */
    @NotNull 
    ProjectRoleDAO getProjectRoleDAO();

    /**
     * Returns permission data access object connected to the storage.
     *
     * @return permission data access object connected to the storage.
     */
    @NotNull 
    PermissionDAO getPermissionDAO();

    /**
     * Returns role data access object connected to the storage.
     *
     * @return role data access object connected to the storage.
     */
    @NotNull 
    RoleDAO getRoleDAO();

    /**
     * Returns user data access object connected to the storage.
     *
     * @return user data access object connected to the storage.
     */
    @NotNull
    UserDAO getUserDAO();

    /**
     * Returns space data access object connected to the storage.
     *
     * @return space data access object connected to the storage.
     */
    @Deprecated
    @NotNull 
    SpaceDAO getSpaceDAO();

    /**
     * Returns project data access object connected to the storage.
     *
     * @return project data access object connected to the storage.
     */
    @NotNull
    ProjectDAO getProjectDAO();

    /**
     * Returns user group data access object connected to the storage.
     *
     * @return user group data access object connected to the storage.
     */
    @NotNull 
    UserGroupDAO getUserGroupDAO();

    /**
     * Returns user details data access object connected to the storage. Besides create, update and
     * delete, it lists the details of one user. UserDAO.addUserDetails and removeUserDetails also
     * change details but update the owning user as well, so pick the call that matches whether the
     * user must change too.
     */
    @NotNull
    UserDetailsDAO getUserDetailsDAO();

    @NotNull
    AuthModuleDAO getAuthModuleDAO();

    /**
     * Returns settings data access object connected to the storage.
     *
     * @return settings data access object connected to the storage.
     */
    @NotNull
    SettingsDAO getSettingsDAO();

    /**
     * Returns keystore data access object connected to the storage.
     *
     * @return keystore data access object connected to the storage.
     */
    @NotNull
    KeyStoreDAO getKeyStoreDAO();

    /**
     * Returns certificate data access object connected to the storage.
     *
     * @return certificate data access object connected to the storage.
     */
    @NotNull 
    CertificateDAO getCertificateDAO();
}
