// Stand-in for the code generator's collections runtime (not the original library): maps an element to several.
package jetbrains.mps.internal.collections.runtime;

public interface ITranslator2<T, U> {
  Iterable<U> translate(T it);
}
