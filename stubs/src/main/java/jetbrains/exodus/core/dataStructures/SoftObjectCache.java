// Stand-in for the entity store library: a cache whose values the garbage collector may drop.
package jetbrains.exodus.core.dataStructures;

import java.lang.ref.SoftReference;

public class SoftObjectCache<K, V> {
  private final ObjectCache<K, SoftReference<V>> cache;

  public SoftObjectCache(int size) {
    cache = new ObjectCache<K, SoftReference<V>>(size);
  }

  public V tryKey(K key) {
    SoftReference<V> ref = cache.tryKey(key);
    return ref == null ? null : ref.get();
  }

  public V getObject(K key) {
    SoftReference<V> ref = cache.getObject(key);
    return ref == null ? null : ref.get();
  }

  public void cacheObject(K key, V value) {
    cache.cacheObject(key, new SoftReference<V>(value));
  }

  public void remove(K key) {
    cache.remove(key);
  }

  public void clear() {
    cache.clear();
  }

  public float hitRate() {
    return cache.hitRate();
  }
}
