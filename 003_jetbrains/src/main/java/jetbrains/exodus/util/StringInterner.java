package jetbrains.exodus.util;

import jetbrains.exodus.core.dataStructures.ObjectCache;

public class StringInterner {

    private final static ObjectCache<String, String> cache = new ObjectCache<String, String>(5000);

    /**
     * Returns one shared instance per equal string while it stays in the 5000-entry cache. Null
     * passes through.
     */
    public static String intern(String s) {
        if (s == null) return null;

        // Lookup and insert run under one lock, so concurrent callers get the same instance.
        synchronized (cache) {
            String existing = (String) cache.tryKey(s);
            if (existing != null) {
                return existing;
            } else {
                String copy = new String(s);
                cache.cacheObject(copy, copy);
                return copy;
            }
        }
    }
}
