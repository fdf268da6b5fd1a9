/*
 * Keeps YouTrack's security caches in step with Hub's permission cache. On construction the
 * listener adds itself to the listeners of the remote API's permission cache. Each time that cache
 * reports a recalculation, it invalidates and then rechecks the security bean inside a
 * transaction.
 */
package jetbrains.youtrack.ring.sync;

import jetbrains.charisma.persistence.security.Security;
import jetbrains.jetpass.dao.api.permissionCache.PermissionCache;
import jetbrains.jetpass.dao.api.permissionCache.PermissionCacheListener;
import jetbrains.jetpass.dao.remote.api.RemoteAPI;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

public class HubPermissionsCacheInvalidationListener implements PermissionCacheListener {
    /**
     * Registration is a side effect of construction, which is why HubSecurityImpl.initCache
     * fetches this bean; every instance constructed adds one more listener.
     */
    public HubPermissionsCacheInvalidationListener() {
        ((RemoteAPI) ServiceLocator.getBean("ringRemoteApi")).getPermissionCache().getListeners().add(this);
    }

    public void cacheCalculated(PermissionCache cache) {
        // Runs in a transaction. The security caches are marked stale, then recalculated on this
        // thread.
        _Txn.run(new _FunctionTypes._void_P0_E0() {
            // Both calls must happen on the same thread, in this order. HubSecurityImpl's
            // all-projects cache marks staleness in a ThreadLocal, so only a checkValid on the
            // invalidating thread recomputes it.
            public void invoke() {
                ((Security) ServiceLocator.getBean("security")).invalidate();
                ((Security) ServiceLocator.getBean("security")).checkValid();
            }
        });
    }
}
