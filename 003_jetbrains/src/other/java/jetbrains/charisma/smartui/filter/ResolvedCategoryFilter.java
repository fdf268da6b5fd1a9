/*
 * Builds the lazily computed "resolved" filter choices by date period.
 * PeriodCategoryFilter.toFilters drives the periods and calls back here to narrow each period's
 * issues by resolution date. The number of resulting filters becomes the count given to
 * BaseIssueCategoryFilter.
 */
package jetbrains.charisma.smartui.filter;

import jetbrains.exodus.entitystore.Entity;

import jetbrains.charisma.persistent.DatePeriodImpl;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.parser.filterCreator.IFilterField;
import jetbrains.charisma.smartui.parser.searchRequest.ParseResult;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ResolvedCategoryFilter extends PeriodCategoryFilter {
  public ResolvedCategoryFilter() {
  }

  public static FilterParams createFilterParams(final Iterable<Entity> issues, final Entity project, final Entity user, final ParseResult parseResult, final int maxShow) {
    return new LazyLoadFilterParams() {
      protected FilterParams calculateImpl() {
        // The callback decides which issues fall into a period; here membership is by resolved
        // date.
        Iterable<IFilterField> foundFilters = PeriodCategoryFilter.toFilters(issues, new _FunctionTypes._return_P2_E0<Iterable<Entity>, Entity, Iterable<Entity>>() {
          public Iterable<Entity> invoke(Entity period, Iterable<Entity> periodIssues) {
            // The period entity is turned into its persistent DatePeriod class instance, which
            // carries the filterByResolved logic.
            DatePeriodImpl persistentPeriod = (DatePeriodImpl) DnqUtils.getPersistentClassInstance(period, "DatePeriod");
            return persistentPeriod.filterByResolved(periodIssues, period);
          }
        });
        // The count comes from iterating foundFilters, so the filter sequence is walked once here
        // and again by the consumer.
        return BaseIssueCategoryFilter.createFilterParams(PredefinedField.RESOLVED, foundFilters, project, user, parseResult, maxShow, Sequence.fromIterable(foundFilters).count());
      }
    };
  }
}
