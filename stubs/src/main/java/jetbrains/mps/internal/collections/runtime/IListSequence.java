// Stand-in for the code generator's collections runtime (not the original library): a sequence over a list, changed in place.
package jetbrains.mps.internal.collections.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

public interface IListSequence<T> extends ICollectionSequence<T>, List<T> {
  int indexOf(Object o);
  default IListSequence<T> addSequence(ISequence<? extends T> seq) {
    ICollectionSequence.super.addSequence(seq);
    return this;
  }
  default IListSequence<T> removeSequence(ISequence<?> seq) {
    ICollectionSequence.super.removeSequence(seq);
    return this;
  }
  default IListSequence<T> removeWhere(_FunctionTypes._return_P1_E0<? extends Boolean, ? super T> filter) {
    ICollectionSequence.super.removeWhere(filter);
    return this;
  }
  default T last() {
    return (isEmpty() ? null : get(size() - 1));
  }
  default T getElement(int index) {
    return get(index);
  }
  default T setElement(int index, T element) {
    set(index, element);
    return element;
  }
  default T insertElement(int index, T element) {
    add(index, element);
    return element;
  }
  default T removeElementAt(int index) {
    return remove(index);
  }
  default T removeLastElement() {
    return remove(size() - 1);
  }
  /**
   * A reversed copy.
   */
  default IListSequence<T> reversedList() {
    List<T> copy = new ArrayList<T>(this);
    Collections.reverse(copy);
    return ListSequence.fromList(copy);
  }
  default IListSequence<T> subListSequence(int from, int to) {
    return ListSequence.fromList(subList(from, to));
  }
}
