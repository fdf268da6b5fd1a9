/*
 * Supplies one value of type S on request, possibly null.
 */
package jetbrains.mps.parser.runtime.prefixTree;

import org.jetbrains.annotations.Nullable;

public interface IValueSelector<S> {
  @Nullable
  public S select();
}
