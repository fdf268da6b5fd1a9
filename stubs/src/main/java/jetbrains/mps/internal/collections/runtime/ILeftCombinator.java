// Stand-in for the code generator's collections runtime (not the original library): step of a left fold.
package jetbrains.mps.internal.collections.runtime;

public interface ILeftCombinator<T, S> {
  S combine(S s, T it);
}
