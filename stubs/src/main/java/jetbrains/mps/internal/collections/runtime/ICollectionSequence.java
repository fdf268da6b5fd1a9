// Stand-in for the code generator's collections runtime (not the original library): a sequence over a collection, changed in place.
package jetbrains.mps.internal.collections.runtime;

import java.util.Collection;
import java.util.Iterator;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

public interface ICollectionSequence<T> extends ISequence<T>, Collection<T> {
  boolean isEmpty();
  boolean contains(Object o);
  default int count() {
    return size();
  }
  default T addElement(T element) {
    add(element);
    return element;
  }
  default T removeElement(T element) {
    remove(element);
    return element;
  }
  default ICollectionSequence<T> addSequence(ISequence<? extends T> seq) {
    if (seq != null) {
      addAll(Sequence.listOf(seq));
    }
    return this;
  }
  default ICollectionSequence<T> removeSequence(ISequence<?> seq) {
    if (seq != null) {
      for (Object o : Sequence.listOf(seq)) {
        remove(o);
      }
    }
    return this;
  }
  default ICollectionSequence<T> removeWhere(_FunctionTypes._return_P1_E0<? extends Boolean, ? super T> filter) {
    for (Iterator<T> it = iterator(); it.hasNext();) {
      if (filter.invoke(it.next())) {
        it.remove();
      }
    }
    return this;
  }
}
