/*
 * Orders pairs of entities by the first element's name and a finish date. Names equal ignoring
 * case compare as 0. Otherwise earlier dates come first, dated pairs come before undated ones, and
 * ties fall back to a case-sensitive name comparison. The date is the second element's "finish",
 * or the first element's "releaseDate" when the second element is null.
 */
package jetbrains.youtrack.agile.common.persistence;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Comparator;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;

class VersionSprintComparator implements Comparator<Tuples._2<Entity, Entity>> {
  /**
   * Shared instance; the comparator holds no state.
   */
  static VersionSprintComparator COMPARATOR = new VersionSprintComparator();

  public VersionSprintComparator() {
  }

  public int compare(Tuples._2<Entity, Entity> first, Tuples._2<Entity, Entity> second) {
    String n1 = (String) PrimitiveAssociationSemantics.get((Entity)first._0(), "name", String.class, null);
    String n2 = (String) PrimitiveAssociationSemantics.get((Entity)second._0(), "name", String.class, null);
    // Example: "v1" and "V1" compare as 0 even when their dates differ.
    if (n1.equalsIgnoreCase(n2)) {
      return 0;
    }
    Long d1 = getFinishDate(first);
    Long d2 = getFinishDate(second);
    // Example: dates 100 and null give -1, so the dated pair sorts first. Dates 100 and 100 fall
    // back to comparing names.
    if (d1 == null && d2 == null) {
      return n1.compareTo(n2);
    } else if (d1 == null) {
      return 1;
    } else if (d2 == null) {
      return -1;
    } else {
      int res = d1.compareTo(d2);
      return res == 0 ? n1.compareTo(n2) : res;
    }
  }

  private Long getFinishDate(Tuples._2<Entity, Entity> pair) {
    // A missing second element means the first element's release date is used as the finish date.
    return EntityOperations.equals((Entity)pair._1(), null) ? (Long) PrimitiveAssociationSemantics.get((Entity)pair._0(), "releaseDate", null) : (Long) PrimitiveAssociationSemantics.get((Entity)pair._1(), "finish", null);
  }
}
