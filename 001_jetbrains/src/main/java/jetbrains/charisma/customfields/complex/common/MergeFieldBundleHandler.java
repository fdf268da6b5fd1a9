/*
 * Callback contract receiving the left and right bundle entities of a merge.
 */
package jetbrains.charisma.customfields.complex.common;

import jetbrains.exodus.entitystore.Entity;

public interface MergeFieldBundleHandler {
    void handleFieldBundleMerge(Entity leftBundle, Entity rightBundle);
}
