/*
 * Turns a set of version entities into filter fields for a version category and counts them. An
 * optional no-version keyword comes first, followed by one keyword per version in sorted order.
 * The count returned beside the fields is the number of versions plus one when the no-version
 * entry is included. Keywords are looked up through the "keyWordBundle" bean on each call.
 */
package jetbrains.charisma.smartui.filter;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Collections;

import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.parser.filterCreator.IFilterField;
import jetbrains.charisma.smartui.parser.filterCreator.NoVersionFilterCreator;
import jetbrains.charisma.smartui.parser.filterCreator.VersionFilterCreator;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public abstract class VersionCategoryFilter {

  public static final String NO_VERSION = "<no version>";

  /**
   * Returns a pair of (fields, count). With a non-null singleProject the order comes from that
   * project's getSortedVersions; otherwise versions are sorted by their releaseDate property.
   */
  public static Tuples._2<Iterable<IFilterField>,Integer> toFilters(Entity singleProject, boolean hasEmpty, Iterable<Entity> otherVersions) {
    Iterable<IFilterField> empty;
    if (hasEmpty) {
      empty = Sequence.singleton(NoVersionFilterCreator.findKeyWord((KeyWordBundle) ServiceLocator.getBean("keyWordBundle")));
    } else {
      // An empty sequence lets the concat below work the same way whether or not a no-version
      // entry is wanted.
      empty = Sequence.fromIterable(Collections.<IFilterField>emptyList());
    }
    Iterable<Entity> sortedVersions;
    if (!(EntityOperations.equals(singleProject, null))) {
      sortedVersions = ((ProjectImpl) DnqUtils.getPersistentClassInstance(singleProject, "Project")).getSortedVersions(otherVersions, singleProject);
    } else {
      sortedVersions = SortOperations.sort("Version", "releaseDate", otherVersions, SortOperations.toComparator(new ISelector<Entity, Comparable>() {
        public Comparable select(Entity it) {
          return (Long) PrimitiveAssociationSemantics.get(it, "releaseDate", null);
        }
      }), false);
    }
    // Each sorted version becomes its own keyword field, keeping the sort order.
    Iterable<IFilterField> versions = Sequence.fromIterable(sortedVersions).select(new ISelector<Entity, IFilterField>() {
      public IFilterField select(Entity it) {
        return VersionFilterCreator.findKeyWord((KeyWordBundle) ServiceLocator.getBean("keyWordBundle"), it);
      }
    });
    Iterable<IFilterField> foundFilters = Sequence.fromIterable(empty).concat(Sequence.fromIterable(versions));
    // The count uses the size of otherVersions, not of the built fields: for hasEmpty true and 3
    // versions it is 1 + 3 = 4.
    return MultiTuple.<Iterable<IFilterField>,Integer>from(foundFilters, (hasEmpty ? 1 : 0) + QueryOperations.getSize(otherVersions));
  }
  
}
