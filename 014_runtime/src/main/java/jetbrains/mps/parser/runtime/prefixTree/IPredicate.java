/*
 * Test applied to values of type T to keep or select them.
 */
package jetbrains.mps.parser.runtime.prefixTree;

public interface IPredicate<T> {
  public boolean matches(T value);
}
