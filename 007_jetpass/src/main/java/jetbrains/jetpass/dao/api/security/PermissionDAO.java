/*
 * Looks up and changes permissions; a key alone may match permissions of several services, while a
 * key together with a service id gives a single permission.
 */
package jetbrains.jetpass.dao.api.security;

import jetbrains.jetpass.api.security.Permission;
import jetbrains.jetpass.dao.api.MutableDAO;
import jetbrains.jetpass.dao.api.NamedDAO;
import jetbrains.jetpass.sequence.Sequence;

public interface PermissionDAO extends NamedDAO<Permission>, MutableDAO<Permission> {

    Permission getByKey(String key, String serviceId);

    Sequence<Permission> getByKey(String key);
}
