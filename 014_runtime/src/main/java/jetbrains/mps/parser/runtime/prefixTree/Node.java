/*
 * Holds a fixed node number and a lazily created list of values; values can be added, removed by
 * predicate and printed inside brackets.
 */
package jetbrains.mps.parser.runtime.prefixTree;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jetbrains.mps.internal.collections.runtime.Sequence;

public class Node<T> {
  private final int nodeNumber;
  private List<T> values;

  public Node(int nodeNumber) {
    this.nodeNumber = nodeNumber;
  }

  public int getNodeNumber() {
    return nodeNumber;
  }

  /**
   * Null until the first addValue; returns the live list itself.
   */
  public Iterable<T> getValues() {
    return values;
  }

  public void addValue(T value) {
    if (values == null) {
      values = new ArrayList<T>(2);
    }
    values.add(value);
  }

  public boolean hasValues() {
    return values != null && values.size() > 0;
  }

  /**
   * With a null predicate it hands over the whole list, null if nothing was ever added, and leaves
   * an empty one behind; otherwise it moves matching values into a new list through the iterator's
   * remove, keeping their order.
   */
  public Iterable<T> removeValues(IPredicate<T> predicate) {
    List<T> removedValues;
    if (predicate == null) {
      removedValues = values;
      values = new ArrayList<T>(2);
    } else {
      removedValues = new ArrayList<T>();
      if (values != null) {
        Iterator<T> i = values.iterator();
        while (i.hasNext()) {
          T value = i.next();
          if (predicate.matches(value)) {
            removedValues.add(value);
            i.remove();
          }
        }
      }
    }
    return removedValues;
  }

  /**
   * For values a and b this appends [a, b].
   */
  public void appendToString(StringBuilder builder) {
    builder.append('[');
    boolean first = true;
    for (T value : Sequence.fromIterable(getValues())) {
      if (first) {
        first = false;
      } else {
        builder.append(", ");
      }

      builder.append(value);
    }
    builder.append(']');
  }
}
