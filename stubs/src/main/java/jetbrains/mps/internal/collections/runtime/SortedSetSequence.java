// Stand-in for the code generator's collections runtime (not the original library): wraps a sorted set (walked in its order).
package jetbrains.mps.internal.collections.runtime;

import java.util.SortedSet;

public final class SortedSetSequence {
  private SortedSetSequence() {
  }
  public static <T> ISetSequence<T> fromSet(SortedSet<T> set) {
    return SetSequence.fromSet(set);
  }
}
