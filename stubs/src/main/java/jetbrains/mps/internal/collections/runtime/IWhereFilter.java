// Stand-in for the code generator's collections runtime (not the original library): a filter for where/any/all/findFirst; also usable as a closure.
package jetbrains.mps.internal.collections.runtime;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

public interface IWhereFilter<T> extends _FunctionTypes._return_P1_E0<Boolean, T> {
  boolean accept(T it);
  default Boolean invoke(T it) {
    return accept(it);
  }
}
