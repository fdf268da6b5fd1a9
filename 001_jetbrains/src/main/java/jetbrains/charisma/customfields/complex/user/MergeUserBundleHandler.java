/*
 * Defines a callback invoked with a new and an old user bundle entity during a merge.
 */
package jetbrains.charisma.customfields.complex.user;

import jetbrains.exodus.entitystore.Entity;

public interface MergeUserBundleHandler {
    void handleBundleMerge(Entity newBundle, Entity oldBundle);
}
