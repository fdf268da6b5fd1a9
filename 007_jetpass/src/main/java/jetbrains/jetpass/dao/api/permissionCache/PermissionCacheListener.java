/*
 * Called with a PermissionCache once that cache has been calculated.
 */
package jetbrains.jetpass.dao.api.permissionCache;

public interface PermissionCacheListener {

  void cacheCalculated(PermissionCache cache);
}
