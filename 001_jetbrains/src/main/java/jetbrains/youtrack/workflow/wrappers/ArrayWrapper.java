/*
 * Adapts a plain object array to the workflow sequence interface and treats a null array the same
 * as an empty one. Lookups past either end return null instead of throwing, as do first and last
 * on an empty array. The iterator cannot remove elements.
 */
package jetbrains.youtrack.workflow.wrappers;

import java.util.Iterator;

import org.apache.commons.lang.ArrayUtils;

public class ArrayWrapper implements WorkflowSequence {

  private Object[] array;

  public ArrayWrapper(Object[] array) {
    this.array = array;
  }

  public boolean isEmpty() {
    return array == null || array.length == 0;
  }

  public boolean isNotEmpty() {
    return !isEmpty();
  }

  /**
   * An index outside the array gives null. For example, with a 3-element array both index 3 and
   * index -1 return null.
   */
  public Object get(int index) {
    if (isEmpty()) return null;
    if (index >= 0 && array.length > index) {
      return array[index];
    }
    return null;
  }

  public boolean contains(Object value) {
    return ArrayUtils.contains(array, value);
  }

  public Object first() {
    return isNotEmpty() ? array[0] : null;
  }

  public Object last() {
    return isNotEmpty() ? array[array.length - 1] : null;
  }

  public Iterator<Object> iterator() {
    return new Iterator() {
      private int index = 0;

      public boolean hasNext() {
        // A null array makes the iterator report no elements at all.
        return array != null && index < array.length;
      }

      public Object next() {
        Object res = array[index];
        index++;
        return res;
      }

      public void remove() {
        throw new UnsupportedOperationException();
      }
    };
  }

  /**
   * True only for a non-null object whose class is an array, whatever its component type.
   */
  public static boolean isArray(Object arrayCandidate) {
    return arrayCandidate != null && arrayCandidate.getClass().isArray();
  }
}
