/*
 * Holds a list of custom field converters, set from outside, and finds a converter by its source
 * and target types. findConverter filters the list and returns the first converter that matches,
 * so when several match, list order decides.
 */
package jetbrains.charisma.customfields.complex.common;

import java.util.List;

import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;

public class CustomFieldConverters {
  private List<CustomFieldConverter> myConverters;

  public CustomFieldConverter findConverter(final CustomFieldType fromType, final CustomFieldType toType) {
    return ListSequence.fromList(getConverters()).where(new IWhereFilter<CustomFieldConverter>() {
      @Override
      public boolean accept(CustomFieldConverter it) {
        // The target type is compared with null-safe equals, but the source type is compared by
        // reference.
        return areEqual(it.getTo(), toType) && it.getFrom() == fromType;
      }
    }).first();
  }

  public List<CustomFieldConverter> getConverters() {
    return myConverters;
  }

  public void setConverters(List<CustomFieldConverter> value) {
    myConverters = value;
  }

  private static boolean areEqual(Object first, Object second) {
    // Two nulls count as equal, and null never equals a non-null value.
    return first != null ? first.equals(second) : first == second;
  }
}
