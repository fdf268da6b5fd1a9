package jetbrains.charisma.customfields.complex.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;

/**
 * Diffs existing objects against new property arrays and turns the differences into change, delete
 * and add actions through a TypeConverter.
 */
public class ChangesMatcher<T> {

  public ChangesMatcher() {
  }

  /**
   * Actions come out grouped: changes first, then deletes for unmatched old objects, then adds for
   * unmatched new arrays. Each new array pairs with at most one old object.
   */
  public Iterable<Action> analyze(final TypeConverter<T> typeConverter, Iterable<T> oldObjects, Iterable<Comparable[]> newPropArrays) {
    final List<Action> actions = ListSequence.fromList(new ArrayList<Action>());

    // A HashSet keeps no order among old objects. Each object's property array is computed once,
    // here.
    final Set<Tuples._2<T, Comparable[]>> oldInstances = SetSequence.fromSetWithValues(new HashSet<Tuples._2<T, Comparable[]>>(), Sequence.fromIterable(oldObjects).select(new ISelector<T, Tuples._2<T, Comparable[]>>() {
      public Tuples._2<T, Comparable[]> select(T it) {
        return MultiTuple.<T,Comparable[]>from(it, typeConverter.convertToPropertyArray(it));
      }
    }));
    // Arrays hash by identity. Two new arrays with equal contents both stay in the set, and
    // insertion order is kept for the adds.
    final Set<Comparable[]> newPropsSet = SetSequence.fromSetWithValues(new LinkedHashSet<Comparable[]>(), newPropArrays);

    update(typeConverter, oldInstances, newPropsSet, actions);

    deleteOld(typeConverter, oldInstances, actions);

    addNew(typeConverter, newPropsSet, actions);

    return actions;
  }

  private void update(final TypeConverter<T> typeConverter, final Set<Tuples._2<T, Comparable[]>> oldInstances, final Set<Comparable[]> newPropsSet, List<Action> actions) {
    // Properties are tried by index. Example: old (1,"a") and new (1,"b") pair on property 0,
    // giving a change of property 1 to "b". Old (2,"c") and new (3,"c") pair only on the pass for
    // property 1, giving a change of property 0 to 3.
    final int propsCount = typeConverter.getPropertiesCount();
    // Match old and new instances by each property in turn
    for (final Wrappers._int i = new Wrappers._int(0); i.value < propsCount; i.value++) {
      // Matched old instances are removed through the iterator
      for (Iterator<Tuples._2<T, Comparable[]>> oldIterator = SetSequence.fromSet(oldInstances).iterator(); oldIterator.hasNext(); ) {
        final Tuples._2<T, Comparable[]> oldInstance = oldIterator.next();
        // We iterate over new props instance and found the one having the same i-th prop
        // meaning we should update it.
        // Between iterations we will filter new props array as matching is performed 1:1
        Comparable[] newProps = SetSequence.fromSet(newPropsSet).findFirst(new IWhereFilter<Comparable[]>() {
          public boolean accept(Comparable[] it) {
            return isEqual(it[i.value], oldInstance._1()[i.value]);
          }
        });
        if (newProps != null) {
          // Only matched arrays are length-checked. Unmatched ones go to getAddAction as they are.
          assertPropsLength(newProps, propsCount);
          // Now we create actions for those properties that changed except for the one we have used for matching
          for (int j = 0; j < propsCount; j++) {
            if (i.value != j && isNotEqual(oldInstance._1()[j], newProps[j])) {
              actions.add(typeConverter.getChangeAction(oldInstance._0(), j, newProps[j]));
            }
          }
          // Removing both sides keeps the pairing one-to-one for later old objects and later
          // passes.
          oldIterator.remove();
          SetSequence.fromSet(newPropsSet).removeElement(newProps);
        }
      }
    }
  }

  private void deleteOld(final TypeConverter<T> typeConverter, final Set<Tuples._2<T, Comparable[]>> oldInstances, List<Action> actions) {
    // As we have processed update comparable props, we delete what's left here
    for (Tuples._2<T, Comparable[]> oldInstance : SetSequence.fromSet(oldInstances)) {
      actions.add(typeConverter.getDeleteAction(oldInstance._0()));
    }
  }

  private void addNew(final TypeConverter<T> typeConverter, final Set<Comparable[]> newPropsSet, List<Action> actions) {
    // As we have processed update comparable props, we add what's left here
    for (Comparable[] newPropsArray : newPropsSet) {
      ListSequence.fromList(actions).addElement(typeConverter.getAddAction(newPropsArray));
    }
  }

  private void assertPropsLength(Comparable[] newProps, int propsCount) {
    if(newProps.length != propsCount) {
      throw new IllegalArgumentException("Wrong number of properties: expected " + propsCount + ", found " + newProps.length + ". Properties: " + Arrays.toString(newProps));
    }
  }

  private static boolean isEqual(Object o1, Object o2) {
    // Null-safe comparison. Two nulls count as equal, so null properties can pair with each other.
    return o1 != null ? o1.equals(o2) : o1 == o2;
  }

  private static boolean isNotEqual(Object o1, Object o2) {
    return o1 != null ? !o1.equals(o2) : o1 != o2;
  }
}
