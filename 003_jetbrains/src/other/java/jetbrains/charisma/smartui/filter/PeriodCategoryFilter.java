/*
 * Builds the list of date-period keyword fields that would match at least one of the given issues,
 * so that only useful periods are offered. The caller supplies filterBy, which maps a period and
 * the issue set to the matching issues. Each period in SupportedDates.DATES is tried once and kept
 * only when that result is non-empty.
 */
package jetbrains.charisma.smartui.filter;

import jetbrains.exodus.entitystore.Entity;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.keyword.SupportedDates;
import jetbrains.charisma.smartui.parser.filterCreator.DateFilterCreator;
import jetbrains.charisma.smartui.parser.filterCreator.IFilterField;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public abstract class PeriodCategoryFilter {
  /**
   * Yields the keyword field for each supported date period for which filterBy(period, issues) is
   * non-empty, in SupportedDates.DATES order.
   */
  public static Iterable<IFilterField> toFilters(Iterable<Entity> issues, _FunctionTypes._return_P2_E0<? extends Iterable<Entity>, ? super Entity, ? super Iterable<Entity>> filterBy) {
    List<IFilterField> foundFilters = ListSequence.fromList(new ArrayList<IFilterField>());
    for (Entity datePeriod : Sequence.fromIterable(SupportedDates.DATES)) {
      // filterBy is invoked once per period, and its result is used only to test for emptiness.
      if (!(QueryOperations.isEmpty(filterBy.invoke(datePeriod, issues)))) {
        // The keyword bundle is fetched from the service locator for each matching period, and
        // DateFilterCreator maps the period entity to its keyword field.
        IFilterField filterField = DateFilterCreator.findKeyWord((((KeyWordBundle) ServiceLocator.getBean("keyWordBundle"))), datePeriod);
        ListSequence.fromList(foundFilters).addElement(filterField);
      }
    }
    return foundFilters;
  }

}
