/*
 * Keeps the text-index metadata for each entity type in a map guarded by the instance lock. The
 * registered type names are returned from a cached array that each addition clears. It also
 * carries a replaceable remove-wiki function whose default returns its input unchanged.
 */
package jetbrains.exodus.textindex;

import java.util.Map;
import java.util.Set;

import jetbrains.exodus.core.dataStructures.hash.HashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class TextIndexMetaDataImpl implements TextIndexMetaData {

    private static final String[] EMPTY_STRING_ARRAY = new String[0];
    private final Map<String, TextIndexEntityMetaData> _entityMetaDatas = new HashMap<String, TextIndexEntityMetaData>();
    private String[] _cachedEntityTypes = null;
    
    private RemoveWikiFunction rwf = new RemoveWikiFunction(){
    	public String removeWiki(String source) {
    		return source;
    	}
    };
    
    @Override
    @NotNull
    public synchronized String[] getIndexedEntityTypes() {
        // With no types registered, the shared empty array is returned and nothing is cached.
        if (_entityMetaDatas.size() == 0) {
            return EMPTY_STRING_ARRAY;
        }
        if (_cachedEntityTypes == null) {
            final Set<String> entityTypes = _entityMetaDatas.keySet();
            _cachedEntityTypes = entityTypes.toArray(new String[entityTypes.size()]);
        }
        // The same array instance goes to every caller until the next addEntityMetaData.
        return _cachedEntityTypes;
    }

    @Nullable
    @Override
    public synchronized TextIndexEntityMetaData getEntityMetaData(@NotNull final String entityType) {
        return _entityMetaDatas.get(entityType);
    }

    public synchronized void addEntityMetaData(@NotNull final String entityType, @NotNull final TextIndexEntityMetaData metaData) {
        // Re-adding a type replaces its previous metadata; the cache is cleared because the key
        // set may have changed.
        _entityMetaDatas.put(entityType, metaData);
        _cachedEntityTypes = null;
    }

	@Override
	public RemoveWikiFunction getRemoveWikiFunction() {
		return rwf;
	}

	public void setRemoveWikiFunction(RemoveWikiFunction rwf) {
		this.rwf = rwf;
	}
        
	@Override
	public String getVersionLabel() {
		return "";
	}        
}
