// Stand-in for the query library: in-memory sorting of entities by a selected key.
package jetbrains.teamsys.dnq.runtime.queries;

import java.util.Comparator;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.GenericSort;
import jetbrains.exodus.query.QueryEngine;
import jetbrains.mps.internal.collections.runtime.ISelector;

public class SortOperations {

  /**
   * Compares entities by the selected keys; entities without a key come first.
   */
  public static Comparator<Entity> toComparator(final ISelector selector) {
    return new Comparator<Entity>() {
      public int compare(Entity left, Entity right) {
        Comparable l = (Comparable) selector.select(left);
        Comparable r = (Comparable) selector.select(right);
        if (l == null || r == null) {
          return l == r ? 0 : (l == null ? -1 : 1);
        }
        return QueryEngine.compareValues(l, r);
      }
    };
  }

  /**
   * Stable sort of the source (the entity type and property name only describe the key).
   */
  public static Iterable<Entity> sort(String entityType, String propertyName, Iterable<Entity> source, Comparator<Entity> comparator, boolean ascending) {
    return QueryOperations.query(source, entityType, new GenericSort(null, comparator, ascending));
  }

  public static Iterable<Entity> sort(String linkEntityType, String propertyName, String entityType, String linkName, Iterable<Entity> source, Comparator<Entity> comparator, boolean ascending) {
    return sort(entityType, linkName, source, comparator, ascending);
  }

  public static Iterable<Entity> sort(Iterable<Entity> source, Comparator<Entity> comparator, boolean ascending) {
    return sort(null, null, source, comparator, ascending);
  }
}
