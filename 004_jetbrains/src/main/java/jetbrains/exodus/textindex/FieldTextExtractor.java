/*
 * Gets the text of one field of an entity, possibly null, for full-text indexing.
 */
package jetbrains.exodus.textindex;

import jetbrains.exodus.entitystore.Entity;

import org.jetbrains.annotations.Nullable;

public interface FieldTextExtractor {
  /**
   * May return null; callers must handle a field with no text.
   */
  @Nullable
  String getText(Entity entity);
}
