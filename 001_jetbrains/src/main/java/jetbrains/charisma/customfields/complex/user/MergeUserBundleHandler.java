package jetbrains.charisma.customfields.complex.user;

import jetbrains.exodus.database.Entity;

/**
 * Receives both bundles of a merge, the new bundle first.
 */
public interface MergeUserBundleHandler {
    void handleBundleMerge(Entity newBundle, Entity oldBundle);
}
