// Stand-in for the code generator's collections runtime (not the original library): a map that is also a sequence of its key/value pairs.
package jetbrains.mps.internal.collections.runtime;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public interface IMapSequence<K, V> extends ISequence<IMapping<K, V>>, Map<K, V> {
  boolean isEmpty();
  default int count() {
    return size();
  }
  default V putValue(K key, V value) {
    put(key, value);
    return value;
  }
  default V removeKey(Object key) {
    return remove(key);
  }
  /**
   * A copy of the pairs; setting a pair's value writes to the map.
   */
  default Set<IMapping<K, V>> mappingsSet() {
    Set<IMapping<K, V>> result = new LinkedHashSet<IMapping<K, V>>();
    for (IMapping<K, V> m : this) {
      result.add(m);
    }
    return result;
  }
}
