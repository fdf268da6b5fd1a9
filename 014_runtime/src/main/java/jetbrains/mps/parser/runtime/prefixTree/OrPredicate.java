/*
 * Combines predicates with logical or: matches is true when any non-null member matches the value,
 * null members are skipped, and with no members the result is false.
 */
package jetbrains.mps.parser.runtime.prefixTree;

import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;

public class OrPredicate implements IPredicate {
  private List<IPredicate> predicates = ListSequence.fromList(new ArrayList<IPredicate>());

  public OrPredicate(IPredicate... predicates) {
    // Copies the varargs into the list in the given order.
    ListSequence.fromList(this.predicates).addSequence(Sequence.fromIterable(Sequence.fromArray(predicates)));
  }

  public boolean matches(final Object value) {
    return ListSequence.fromList(predicates).any(new IWhereFilter<IPredicate>() {
      public boolean accept(IPredicate it) {
        return it != null && it.matches(value);
      }
    });
  }
}
