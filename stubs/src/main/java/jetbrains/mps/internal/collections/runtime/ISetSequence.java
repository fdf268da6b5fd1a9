// Stand-in for the code generator's collections runtime (not the original library): a sequence over a set, changed in place.
package jetbrains.mps.internal.collections.runtime;

import java.util.Set;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

public interface ISetSequence<T> extends ICollectionSequence<T>, Set<T> {
  default ISetSequence<T> addSequence(ISequence<? extends T> seq) {
    ICollectionSequence.super.addSequence(seq);
    return this;
  }
  default ISetSequence<T> removeSequence(ISequence<?> seq) {
    ICollectionSequence.super.removeSequence(seq);
    return this;
  }
  default ISetSequence<T> removeWhere(_FunctionTypes._return_P1_E0<? extends Boolean, ? super T> filter) {
    ICollectionSequence.super.removeWhere(filter);
    return this;
  }
}
