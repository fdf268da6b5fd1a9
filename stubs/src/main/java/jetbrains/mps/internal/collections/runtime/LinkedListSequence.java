// Stand-in for the code generator's collections runtime (not the original library): wraps a linked list; changes go to it.
package jetbrains.mps.internal.collections.runtime;

import java.util.Deque;
import java.util.List;

public final class LinkedListSequence {
  private LinkedListSequence() {
  }
  public static <T> IListSequence<T> fromLinkedList(Deque<T> list) {
    return ListSequence.fromList((List<T>) list);
  }
  @SafeVarargs
  public static <T> IListSequence<T> fromListAndArray(List<T> list, T... array) {
    return ListSequence.fromListAndArray(list, array);
  }
}
