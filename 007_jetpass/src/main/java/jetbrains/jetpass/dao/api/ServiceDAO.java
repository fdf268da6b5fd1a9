package jetbrains.jetpass.dao.api;

import jetbrains.jetpass.api.Service;
import jetbrains.jetpass.api.security.Permission;
import jetbrains.jetpass.api.security.Resource;
import jetbrains.jetpass.api.security.Role;
import jetbrains.jetpass.dao.api.authority.AuthorityHolderDAO;

/**
 * Service data access object.
 */
public interface ServiceDAO extends NamedDAO<Service>, MutableDAO<Service>, AuthorityHolderDAO<Service> {

    /**
     * Add new resource contributed by the service to itself and return it
     *
     * @param serviceId id of the service
     * @param resource resource to add
     * @return resource that was added
     * @throws DataAccessException if resource cannot be created
     */
    Resource addResource(String serviceId, Resource resource) throws DataAccessException;

    /**
     * Remove resource that belongs to the service
     *
     * @param serviceId id of the service
     * @param resourceId id of the resource to remove
     * @throws DataAccessException if resource cannot be removed
     */
    void removeResource(String serviceId, String resourceId) throws DataAccessException;

    /**
     * Add new permission contributed by the service.
     *
     * @param serviceId id of the service
     * @param permission permission to add
     * @return permission that was added
     * @throws DataAccessException if permission cannot be created
     */
    Permission addPermission(String serviceId, Permission permission) throws DataAccessException;

    /**
     * Remove permission contributed by the service.
     *
     * @param serviceId id of the service
     * @param permissionId id of the permission to remove
     * @throws DataAccessException if permission cannot be removed
     */
    void removePermission(String serviceId, String permissionId) throws DataAccessException;

    /**
     * Add new default role  to the service.
     *
     * @param serviceId id of the service
     * @param role role to add as default for the service
     * @return role that was added
     * @throws DataAccessException if default role cannot be created
     */
    Role addDefaultRole(String serviceId, Role role) throws DataAccessException;

    /**
     * Remove default role
     *
     * @param serviceId id of the service
     * @param roleId id of the default role to remove
     * @throws DataAccessException if default role cannot be removed
     */
    void removeDefaultRole(String serviceId, String roleId) throws DataAccessException;
}
