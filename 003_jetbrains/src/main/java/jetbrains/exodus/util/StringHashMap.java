/*
 * Map with String keys that runs each key through StringInterner before put stores it.
 */
package jetbrains.exodus.util;

import jetbrains.exodus.core.dataStructures.hash.HashMap;

public class StringHashMap<T> extends HashMap<String, T> {
    public StringHashMap() {
        super(6, 2.0f);
    }

    public T put(String key, T value) {
        return super.put(StringInterner.intern(key), value);
    }
}
