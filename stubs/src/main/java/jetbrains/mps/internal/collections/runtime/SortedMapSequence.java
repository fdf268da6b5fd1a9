// Stand-in for the code generator's collections runtime (not the original library): wraps a sorted map (walked in key order).
package jetbrains.mps.internal.collections.runtime;

import java.util.SortedMap;

public final class SortedMapSequence {
  private SortedMapSequence() {
  }
  public static <K, V> IMapSequence<K, V> fromMap(SortedMap<K, V> map) {
    return MapSequence.fromMap(map);
  }
}
