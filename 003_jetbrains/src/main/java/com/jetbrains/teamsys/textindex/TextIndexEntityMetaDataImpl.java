package com.jetbrains.teamsys.textindex;

import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TextIndexEntityMetaDataImpl implements TextIndexEntityMetaData {
  @NotNull private final String _entityType;
  /**
   * TreeMap keeps keys sorted, so getFieldNames returns field names in name order.
   */
  private final Map<String, FieldTextExtractor> _extractors = new TreeMap<String, FieldTextExtractor>();
  private String[] _fieldNames = null;

  public TextIndexEntityMetaDataImpl(@NotNull final String entityType) {
    _entityType = entityType;
  }

  @NotNull
  public String getEntityType() {
    return _entityType;
  }

  public String[] getFieldNames() {
    // The array is built lazily and cached until addTextExtractor registers a new field.
    if (_fieldNames == null)
      _fieldNames = _extractors.keySet().toArray(new String[_extractors.size()]);
    return _fieldNames;
  }

  @Nullable
  public FieldTextExtractor getFieldTextExtractor(@NotNull String name) {
    return _extractors.get(name);
  }

  /**
   * Registers an extractor for the field unless one is already registered.
   *
   * @param name root attribute (field) name
   * @param extractor supplies the field's text from an entity
   */
  public void addTextExtractor(@NotNull String name, @NotNull FieldTextExtractor extractor) {
    // The first registration wins; a repeated name is ignored and the cached names stay valid.
    if (!_extractors.containsKey(name)) {
      _fieldNames = null;
      _extractors.put(name, extractor);
    }
  }

}
