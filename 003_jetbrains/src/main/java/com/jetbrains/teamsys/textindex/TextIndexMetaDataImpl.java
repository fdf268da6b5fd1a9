/*
 * Keeps a map from entity type to its text meta-data, with synchronized methods to register and
 * look up entries. getIndexedEntityTypes builds its key array lazily and reuses it until the map
 * changes.
 */
package com.jetbrains.teamsys.textindex;

import jetbrains.exodus.core.dataStructures.hash.HashMap;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class TextIndexMetaDataImpl implements TextIndexMetaData {

    private static final String[] EMPTY_STRING_ARRAY = new String[0];

    private final Map<String, TextIndexEntityMetaData> _entityMetaDatas = new HashMap<String, TextIndexEntityMetaData>();
    private String[] _cachedEntityTypes = null;

    /**
     * The cached array is built from the map keys on the first call after a change, and later
     * calls return the same array. An empty map returns the shared zero-length array without
     * filling the cache.
     */
    public synchronized @NotNull String[] getIndexedEntityTypes() {
        if (_entityMetaDatas.size() == 0) return EMPTY_STRING_ARRAY;
        if (_cachedEntityTypes == null) {
            final Set<String> entityTypes = _entityMetaDatas.keySet();
            _cachedEntityTypes = entityTypes.toArray(new String[entityTypes.size()]);
        }
        return _cachedEntityTypes;
    }

    public synchronized @Nullable TextIndexEntityMetaData getEntityMetaData(@NotNull final String entityType) {
        return _entityMetaDatas.get(entityType);
    }

    public synchronized void addEntityMetaData(@NotNull final String entityType, @NotNull final TextIndexEntityMetaData metaData) {
        _entityMetaDatas.put(entityType, metaData);
        // Dropping the cached array forces the next getIndexedEntityTypes call to rebuild it, so a
        // newly added type shows up. Adding an existing type replaces its meta-data.
        _cachedEntityTypes = null;
    }

    @Override
    public String getVersionLabel() {
        return "";
    }
}
