// Stand-in for the code generator's collections runtime (not the original library): step of a right fold.
package jetbrains.mps.internal.collections.runtime;

public interface IRightCombinator<T, S> {
  S combine(T it, S s);
}
