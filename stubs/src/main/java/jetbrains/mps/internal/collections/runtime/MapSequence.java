// Stand-in for the code generator's collections runtime (not the original library): wraps a map; changes go to it; saved with a report's data when the map is.
package jetbrains.mps.internal.collections.runtime;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class MapSequence<K, V> extends AbstractMap<K, V> implements IMapSequence<K, V>, Serializable {
  private final Map<K, V> map;
  protected MapSequence(Map<K, V> map) {
    this.map = (map == null ? Collections.<K, V>emptyMap() : map);
  }
  public Set<Map.Entry<K, V>> entrySet() {
    return map.entrySet();
  }
  public V get(Object key) {
    return map.get(key);
  }
  public V put(K key, V value) {
    return map.put(key, value);
  }
  public V remove(Object key) {
    return map.remove(key);
  }
  public boolean containsKey(Object key) {
    return map.containsKey(key);
  }
  public int size() {
    return map.size();
  }
  public void clear() {
    map.clear();
  }
  public Set<K> keySet() {
    return map.keySet();
  }
  public Collection<V> values() {
    return map.values();
  }
  public Iterator<IMapping<K, V>> iterator() {
    final Iterator<Map.Entry<K, V>> it = map.entrySet().iterator();
    return new Iterator<IMapping<K, V>>() {
      public boolean hasNext() {
        return it.hasNext();
      }
      public IMapping<K, V> next() {
        return new MapSequence.Mapping<K, V>(it.next());
      }
      public void remove() {
        it.remove();
      }
    };
  }
  public static <K, V> IMapSequence<K, V> fromMap(Map<K, V> map) {
    return (map instanceof IMapSequence ? (IMapSequence<K, V>) map : new MapSequence<K, V>(map));
  }
  @SafeVarargs
  public static <K, V> MapSequence.KeysArray<K, V> fromMapAndKeysArray(Map<K, V> map, K... keys) {
    return new MapSequence.KeysArray<K, V>(fromMap(map), keys);
  }
  @SafeVarargs
  public static <K, V> MapSequence.KeysArray<K, V> fromKeysArray(K... keys) {
    return fromMapAndKeysArray(new LinkedHashMap<K, V>(), keys);
  }

  /**
   * Keys waiting for their values, paired by position. The value type W is the one of the values given;
   * callers may also name the key type L of the map returned.
   */
  public static class KeysArray<K, V> {
    private final IMapSequence<K, V> map;
    private final K[] keys;
    private KeysArray(IMapSequence<K, V> map, K[] keys) {
      this.map = map;
      this.keys = keys;
    }
    @SafeVarargs
    @SuppressWarnings("unchecked")
    public final <L extends K, W extends V> IMapSequence<L, W> withValues(W... values) {
      for (int i = 0; i < keys.length; i++) {
        map.put(keys[i], values[i]);
      }
      return (IMapSequence<L, W>) map;
    }
  }

  private static class Mapping<K, V> implements IMapping<K, V> {
    private final Map.Entry<K, V> entry;
    private Mapping(Map.Entry<K, V> entry) {
      this.entry = entry;
    }
    public K key() {
      return entry.getKey();
    }
    public V value() {
      return entry.getValue();
    }
    public V value(V value) {
      entry.setValue(value);
      return value;
    }
    public boolean equals(Object o) {
      return o instanceof MapSequence.Mapping && entry.equals(((MapSequence.Mapping) o).entry);
    }
    public int hashCode() {
      return entry.hashCode();
    }
    public String toString() {
      return entry.toString();
    }
  }
}
