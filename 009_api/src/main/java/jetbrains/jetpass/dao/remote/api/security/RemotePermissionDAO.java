/*
 * Permission DAO whose fetch, create, update and delete hooks each delegate to PermissionClient.
 * Lookup by key filters the sequence from getAllItems with a FilterFunction and uses a comparison
 * in which null equals only null. The two-argument getByKey narrows that key result to one service
 * id and returns the first match.
 */
package jetbrains.jetpass.dao.remote.api.security;

import jetbrains.jetpass.api.security.Permission;
import jetbrains.jetpass.client.BaseFilter;
import jetbrains.jetpass.client.FieldPartial;
import jetbrains.jetpass.client.accounts.Partial;
import jetbrains.jetpass.client.accounts.PermissionClient;
import jetbrains.jetpass.dao.api.security.PermissionDAO;
import jetbrains.jetpass.dao.remote.api.ConstraintsUtil;
import jetbrains.jetpass.dao.remote.api.RemoteNamedMutableDAO;
import jetbrains.jetpass.rest.dto.PermissionJSON;
import jetbrains.jetpass.sequence.Sequence;
import jetbrains.jetpass.sequence.impl.FilterFunction;
import jetbrains.mps.webr.rpc.rest.json.common.runtime.Page;

public class RemotePermissionDAO extends RemoteNamedMutableDAO<Permission, PermissionJSON, Partial.Permission> implements PermissionDAO {

    private PermissionClient myClient;

    public RemotePermissionDAO() {
        // The default partial fetches the permission id and the id of its service. getByKey(key,
        // serviceId) reads the service id.
        super((FieldPartial) Partial.permission(Partial.Permission.ID, Partial.Permission.SERVICE(Partial.Service.ID)));
    }

    @Override
    protected Page<PermissionJSON> fetchPage(BaseFilter filter, FieldPartial<Partial.Permission> partial) {
        return (Page) getClient().getPermissionPage(filter, partial);
    }

    @Override
    protected PermissionJSON fetchItem(String id, FieldPartial<Partial.Permission> partial) {
        return getClient().getPermission(id, partial);
    }

    @Override
    protected FieldPartial<Partial.Permission> createPartial(String fieldName) {
        return (FieldPartial) Partial.permission(new Partial.Permission(fieldName));
    }

    @Override
    protected PermissionJSON doCreate(PermissionJSON json, FieldPartial<Partial.Permission> partial) {
        return getClient().createPermission(json, partial);
    }

    @Override
    protected void doUpdate(String id, PermissionJSON change) {
        getClient().updatePermission(id, change);
    }

    @Override
    protected void doDelete(String id) {
        getClient().deletePermission(id);
    }

    public Permission getByKey(final String key, final String serviceId) {
        // The service id is checked here, and the key is checked in getByKey(key), so both must be
        // non-empty.
        ConstraintsUtil.checkNotEmpty(serviceId, "Service Id");
        return (Permission) getByKey(key).where(new FilterFunction<Permission>() {
            @Override
            public boolean matches(Permission permission) {
                return equalsServiceId(permission.getService().getId(), serviceId);
            }
        }).first();
    }

    public Sequence<Permission> getByKey(final String key) {
        ConstraintsUtil.checkNotEmpty(key, "Key");
        return getAllItems().where(new FilterFunction<Permission>() {
            @Override
            public boolean matches(Permission permission) {
                return equalsKey(permission.getKey(), key);
            }
        });
    }

    @Override
    public PermissionJSON toJSON(Permission item) {
        // An item that is already a PermissionJSON is returned as it is; any other item is wrapped
        // in a new PermissionJSON.
        return (item instanceof PermissionJSON) ? ((PermissionJSON)item) : (new PermissionJSON(item));
    }

    /**
     * Builds a reference object with only the id set, for calls that need to name a permission
     * without its other fields.
     */
    protected PermissionJSON toJSON(String permissionId) {
        final PermissionJSON permission = new PermissionJSON();
        permission.setId(permissionId);
        return permission;
    }

    public PermissionClient getClient() {
        return myClient;
    }

    public void setClient(PermissionClient value) {
        myClient = value;
    }

    private static boolean equalsServiceId(Object value, Object other) {
        // Null-tolerant equality: ("a","a") gives true and (null,null) gives true, while
        // (null,"a") gives false.
        return (value != null) ? value.equals(other) : (value == other);
    }

    private static boolean equalsKey(Object value, Object other) {
        return (value != null) ? value.equals(other) : (value == other);
    }
}
