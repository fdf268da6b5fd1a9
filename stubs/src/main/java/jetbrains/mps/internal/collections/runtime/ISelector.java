// Stand-in for the code generator's collections runtime (not the original library): maps an element (select, sort keys).
package jetbrains.mps.internal.collections.runtime;

public interface ISelector<T, U> {
  U select(T it);
}
