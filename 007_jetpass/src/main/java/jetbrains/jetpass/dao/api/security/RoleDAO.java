/*
 * Provides named, mutable roles whose permission sets are edited one permission at a time or per
 * service, all by id, with every change able to throw DataAccessException.
 */
package jetbrains.jetpass.dao.api.security;

import jetbrains.jetpass.api.security.Role;
import jetbrains.jetpass.dao.api.DataAccessException;
import jetbrains.jetpass.dao.api.MutableDAO;
import jetbrains.jetpass.dao.api.NamedDAO;

public interface RoleDAO extends NamedDAO<Role>, MutableDAO<Role> {

    void addPermission(String roleId, String permissionId) throws DataAccessException;

    void removePermission(String roleId, String permissionId) throws DataAccessException;

    void resetPermissions(String roleId, String serviceId) throws DataAccessException;

    void addServicePermissions(String roleId, String serviceId) throws DataAccessException;

    void removeServicePermissions(String roleId, String serviceId) throws DataAccessException;
}
