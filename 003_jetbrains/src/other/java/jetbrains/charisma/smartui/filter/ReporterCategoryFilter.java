/*
 * Builds the lazily computed "by" (reporter) filter choices for a set of issues. Issues with no
 * reporter are detected first and then filtered out, so only real users are collected as distinct
 * reporters. The user-to-filter conversion and the final count are delegated to
 * UserCategoryFilter.toFilters, and the result goes to BaseIssueCategoryFilter.
 */
package jetbrains.charisma.smartui.filter;

import jetbrains.exodus.entitystore.Entity;

import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.parser.filterCreator.IFilterField;
import jetbrains.charisma.smartui.parser.searchRequest.ParseResult;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.exodus.query.TreeKeepingEntityIterable;

public class ReporterCategoryFilter extends UserCategoryFilter {
  public ReporterCategoryFilter() {
  }

  public static FilterParams createFilterParams(final Iterable<Entity> _issues, final Entity project, final Entity user, final ParseResult parseResult, final int maxShow) {
    return new LazyLoadFilterParams() {
      protected FilterParams calculateImpl() {
        Iterable<Entity> issues = _issues;

        // True when at least one issue has a null reporter link; toFilters receives this flag so
        // it can account for an empty-reporter choice.
        boolean hasEmpty = !(QueryOperations.isEmpty(new TreeKeepingEntityIterable(_issues, "Issue", new QueryTree.LinkEqual("reporter", null))));
        if (hasEmpty) {
          // Null reporters are excluded only when some exist, which avoids wrapping the query in
          // an extra negation otherwise.
          issues = new TreeKeepingEntityIterable(_issues, "Issue", new QueryTree.UnaryNot(new QueryTree.LinkEqual("reporter", null)));
        }
        Iterable<Entity> users = QueryOperations.selectDistinct(issues, "reporter");

        // toFilters returns a pair of the filter fields and their count, unpacked here into a
        // tuple.
        Tuples._2<Iterable<IFilterField>, Integer> result = MultiTuple.<Iterable<IFilterField>,Integer>empty2().assign(UserCategoryFilter.toFilters(user, hasEmpty, users));

        return BaseIssueCategoryFilter.createFilterParams(PredefinedField.BY, result._0(), project, user, parseResult, maxShow, result._1());
      }
    };
  }
}
