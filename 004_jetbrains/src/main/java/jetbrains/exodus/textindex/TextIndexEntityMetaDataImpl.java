/*
 * Holds the text extractors registered for one entity type, keyed by field name in a sorted map,
 * and serves the field names from a lazily built array that each new registration discards.
 */
package jetbrains.exodus.textindex;

import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TextIndexEntityMetaDataImpl implements TextIndexEntityMetaData {

    @NotNull
    private final String entityType;
    @NotNull
    private final Map<String, FieldTextExtractor> textExtractors = new TreeMap<String, FieldTextExtractor>();
    /**
     * Cached snapshot of the map keys in sorted order; null means the next getFieldNames call
     * rebuilds it.
     */
    private String[] fieldNames = null;

    public TextIndexEntityMetaDataImpl(@NotNull final String entityType) {
        this.entityType = entityType;
    }

    @Override
    @NotNull
    public String getEntityType() {
        return entityType;
    }

    @Override
    public String[] getFieldNames() {
        if (fieldNames == null) {
            fieldNames = textExtractors.keySet().toArray(new String[textExtractors.size()]);
        }
        return fieldNames;
    }

    @Override
    @Nullable
    public FieldTextExtractor getFieldTextExtractor(@NotNull String name) {
        return textExtractors.get(name);
    }

    public void addTextExtractor(@NotNull String name, @NotNull final FieldTextExtractor extractor) {
        // A name already present is ignored, so the first extractor registered for a field wins
        // and the cached names stay valid.
        if (!textExtractors.containsKey(name)) {
            fieldNames = null;
            textExtractors.put(name, extractor);
        }
    }
}
