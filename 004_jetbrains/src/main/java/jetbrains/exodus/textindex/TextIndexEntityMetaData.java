/*
 * Describes one indexed entity type: its type name, the names of the fields to index, and an
 * optional text extractor looked up by field name.
 */
package jetbrains.exodus.textindex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TextIndexEntityMetaData {
  @NotNull
  String getEntityType();

  String[] getFieldNames();

  /**
   * Null when no extractor is registered under the given field name.
   */
  @Nullable
  FieldTextExtractor getFieldTextExtractor(@NotNull String fieldName);
}
