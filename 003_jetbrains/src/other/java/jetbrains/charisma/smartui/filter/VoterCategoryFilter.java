/*
 * Builds the voter category of an issue filter: which users voted on the given issues, and whether
 * some issues have no voters. The work is deferred into a LazyLoadFilterParams whose calculateImpl
 * runs the queries. It hands the voters to UserCategoryFilter.toFilters and passes the resulting
 * fields and count to BaseIssueCategoryFilter under PredefinedField.VOTED_BY.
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

public class VoterCategoryFilter extends UserCategoryFilter {
  public VoterCategoryFilter() {
  }

  public static FilterParams createFilterParams(final Iterable<Entity> _issues, final Entity project, final Entity user, final ParseResult parseResult, final int maxShow) {
    return new LazyLoadFilterParams() {
      @Override
      protected FilterParams calculateImpl() {
        Iterable<Entity> issues = _issues;
        // hasEmpty is true when at least one issue has a null voters link. Only then are the
        // issues narrowed to those with a non-null voters link before the distinct voters are
        // gathered.
        boolean hasEmpty = !(QueryOperations.isEmpty(new TreeKeepingEntityIterable(_issues, "Issue", new QueryTree.LinkEqual("voters", null))));
        if (hasEmpty) {
          issues = new TreeKeepingEntityIterable(_issues, "Issue", new QueryTree.LinkNotNull("voters"));
        }
        Iterable<Entity> users = QueryOperations.selectManyDistinct(issues, "voters");
        // The pair from toFilters is assigned into a fresh two-tuple; its first slot is then
        // passed on through a raw Iterable cast.
        Tuples._2<Iterable<IFilterField>, Integer> result = MultiTuple.<Iterable<IFilterField>, Integer>empty2().assign(UserCategoryFilter.toFilters(user, hasEmpty, users));
        return BaseIssueCategoryFilter.createFilterParams(PredefinedField.VOTED_BY, (Iterable) result._0(), project, user, parseResult, maxShow, result._1());
      }
    };
  }
}
