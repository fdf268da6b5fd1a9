/*
 * Callback contract receiving the left and right field entities of a merge.
 */
package jetbrains.charisma.customfields.complex.common;

import jetbrains.exodus.entitystore.Entity;

public interface MergeFieldHandler {
    void handleFieldMerge(Entity leftField, Entity rightField);
}
