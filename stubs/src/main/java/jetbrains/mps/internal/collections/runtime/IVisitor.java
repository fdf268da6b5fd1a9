// Stand-in for the code generator's collections runtime (not the original library): an action run on each element; also usable as a closure.
package jetbrains.mps.internal.collections.runtime;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

public interface IVisitor<T> extends _FunctionTypes._void_P1_E0<T> {
  void visit(T it);
  default void invoke(T it) {
    visit(it);
  }
}
