// Stand-in for the entity store library: a bounded least-recently-used cache with a hit rate.
package jetbrains.exodus.core.dataStructures;

import java.util.LinkedHashMap;
import java.util.Map;

public class ObjectCache<K, V> {
  public static final int DEFAULT_SIZE = 8192;

  private final int size;
  private final LinkedHashMap<K, V> map;
  private long attempts;
  private long hits;

  public ObjectCache() {
    this(DEFAULT_SIZE);
  }

  public ObjectCache(int size) {
    this.size = Math.max(1, size);
    this.map = new LinkedHashMap<K, V>(16, 0.75f, true) {
      protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > ObjectCache.this.size;
      }
    };
  }

  public synchronized void clear() {
    map.clear();
  }

  public synchronized V tryKey(K key) {
    attempts++;
    V result = map.get(key);
    if (result != null) {
      hits++;
    }
    return result;
  }

  public synchronized V getObject(K key) {
    return map.get(key);
  }

  public synchronized V cacheObject(K key, V value) {
    return map.put(key, value);
  }

  public synchronized V remove(K key) {
    return map.remove(key);
  }

  public synchronized int count() {
    return map.size();
  }

  public int size() {
    return size;
  }

  public synchronized float hitRate() {
    return attempts == 0 ? 0 : (float) hits / attempts;
  }
}
