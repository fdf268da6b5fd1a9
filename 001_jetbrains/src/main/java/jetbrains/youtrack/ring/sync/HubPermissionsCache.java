/*
 * Permission cache that rebuilds its data as a fresh HubPermissionsCacheData and answers project
 * lookups through the "security" bean.
 */
package jetbrains.youtrack.ring.sync;

import java.util.List;

import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.security.Security;
import jetbrains.charisma.persistence.user.BaseUserPermissionsCache;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

class HubPermissionsCache extends BaseUserPermissionsCache {

    @Override
    protected void recalculate() {
        // The shared data field is replaced by a new instance created inside its own new
        // transaction.
        _Txn.runNew(new _FunctionTypes._void_P0_E0() {
            public void invoke() {
                data = new HubPermissionsCacheData();
            }
        });
    }

    @Override
    protected List<Entity> getProjectsForPermission(Entity user, String permissionName) {
        // The name must match a Permission constant exactly, or Enum.valueOf throws
        // IllegalArgumentException; false is passed on to getProjects as given.
        return ((Security) ServiceLocator.getBean("security")).getProjects(user, Enum.valueOf(Permission.class, permissionName), false);
    }
}
