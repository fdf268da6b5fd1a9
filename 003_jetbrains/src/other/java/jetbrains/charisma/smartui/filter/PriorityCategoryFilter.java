/*
 * Builds lazily calculated filter params for the priority category from a set of issues. The
 * calculation collects the distinct priority entities those issues link to, sorts them by their
 * integer priority value, maps each to its keyword field from the shared keyword bundle, and hands
 * the fields and the distinct count to BaseIssueCategoryFilter.
 */
package jetbrains.charisma.smartui.filter;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.parser.filterCreator.IFilterField;
import jetbrains.charisma.smartui.parser.filterCreator.IssuePrioritiesFilterCreator;
import jetbrains.charisma.smartui.parser.searchRequest.ParseResult;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortOperations;

public class PriorityCategoryFilter {
  public static FilterParams createFilterParams(final Iterable<Entity> issues, final Entity project, final Entity user, final ParseResult parseResult, final int maxShow) {
    // Uses the lazy constructor, so the query runs at once only on the report job thread;
    // otherwise it waits for calculate().
    return new LazyLoadFilterParams() {
      @Override
      protected FilterParams calculateImpl() {
        Iterable<Entity> foundValues = QueryOperations.selectDistinct(issues, "priority");
        Iterable<Entity> sortedValues = SortOperations.sort("IssuePriority", "priority", foundValues, SortOperations.toComparator(new ISelector<Entity, Comparable>() {
          public Comparable select(Entity it) {
            // A priority entity without a stored value gets -1 as its sort key.
            return (Integer) PrimitiveAssociationSemantics.get(it, "priority", Integer.class, Integer.valueOf(-1));
          }
        }), false);
        Iterable<IFilterField> foundFields = Sequence.fromIterable(sortedValues).select(new ISelector<Entity, IFilterField>() {
          public IFilterField select(Entity it) {
            return IssuePrioritiesFilterCreator.findKeyWord((((KeyWordBundle) ServiceLocator.getBean("keyWordBundle"))), it);
          }
        });
        // The count passed is the number of distinct priorities found, taken from foundValues
        // rather than from the mapped fields.
        return BaseIssueCategoryFilter.createFilterParams(PredefinedField.PRIORITY, foundFields, project, user, parseResult, maxShow, QueryOperations.getSize(foundValues));
      }
    };
  }
}
