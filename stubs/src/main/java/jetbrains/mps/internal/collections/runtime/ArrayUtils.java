// Stand-in for the code generator's collections runtime (not the original library): sequences over primitive arrays and back.
package jetbrains.mps.internal.collections.runtime;

import java.util.AbstractList;
import java.util.List;

public final class ArrayUtils {
  private ArrayUtils() {
  }
  public static IListSequence<Boolean> fromBooleanArray(final boolean[] array) {
    return ListSequence.fromList(new AbstractList<Boolean>() {
      public Boolean get(int i) {
        return array[i];
      }
      public int size() {
        return array.length;
      }
    });
  }
  public static IListSequence<Character> fromCharacterArray(final char[] array) {
    return ListSequence.fromList(new AbstractList<Character>() {
      public Character get(int i) {
        return array[i];
      }
      public int size() {
        return array.length;
      }
    });
  }
  public static IListSequence<Long> fromLongArray(final long[] array) {
    return ListSequence.fromList(new AbstractList<Long>() {
      public Long get(int i) {
        return array[i];
      }
      public int size() {
        return array.length;
      }
    });
  }
  public static int[] toIntArray(Iterable<Integer> values) {
    List<Integer> list = Sequence.listOf(values);
    int[] result = new int[list.size()];
    for (int i = 0; i < result.length; i++) {
      result[i] = list.get(i);
    }
    return result;
  }
  public static long[] toLongArray(Iterable<Long> values) {
    List<Long> list = Sequence.listOf(values);
    long[] result = new long[list.size()];
    for (int i = 0; i < result.length; i++) {
      result[i] = list.get(i);
    }
    return result;
  }
}
