/*
 * Lets the issue query parser filter, match and sort issues by a date custom field, under the
 * single tree key "DATE". filter turns a DateFilterCreator's DatePeriod into a chain of
 * TreeKeepingEntityIterable queries over Issue entities, narrowed by range on the property whose
 * name is the custom field prototype's id. matchesIssue tests one issue against the same period,
 * using the value read by the "dateFieldType" bean. sort orders issues by that property. Any other
 * filter field kind gets null from filter and false from matchesIssue.
 */
package jetbrains.charisma.customfields.simple.date;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.DatePeriodImpl;
import jetbrains.charisma.smartui.keyword.ParserCustomField;
import jetbrains.charisma.smartui.parser.filterCreator.DateFilterCreator;
import jetbrains.charisma.smartui.parser.filterCreator.IFilterField;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.SortOperations;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ParserDateField extends ParserCustomField {
  /**
   * A single shared sequence is returned on every getTreeKeys call.
   */
  private static Iterable<String> DATE_TREES = Sequence.singleton("DATE");

  public ParserDateField(Entity field) {
    super(field, true, true, true, false);
  }

  @Override
  public Iterable<String> getTreeKeys() {
    return DATE_TREES;
  }

  @Override
  public Iterable<Entity> filter(IFilterField filterField, Context context, final Entity me) {
    if (filterField instanceof DateFilterCreator) {
      Entity period = ((DateFilterCreator) filterField).getFilterValue();
      // Either bound of the period may be null, and each bound is applied only when it is set.
      Long to = ((DatePeriodImpl) DnqUtils.getPersistentClassInstance(period, "DatePeriod")).getTo(period);
      Long from = ((DatePeriodImpl) DnqUtils.getPersistentClassInstance(period, "DatePeriod")).getFrom(period);
      String propertyName = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(getCustomFieldPrototype(), "CustomFieldPrototype")).getId(getCustomFieldPrototype());

      // Each later query wraps the previous iterable, so with both bounds an issue must satisfy
      // both ranges, and with neither bound every Issue is returned.
      Iterable<Entity> issues = new TreeKeepingEntityIterable(null, "Issue", new QueryTree.GetAll());
      if (DateTimeOperations.isNotNull(from)) {
        issues = new TreeKeepingEntityIterable(issues, "Issue", new QueryTree.PropertyRange(propertyName, from, PrimitiveAssociationSemantics.positiveInfinity(Long.class)));
      }
      if (DateTimeOperations.isNotNull(to)) {
        // The upper end is previousLess(to) rather than to itself, paired with negative infinity
        // as the lower end.
        issues = new TreeKeepingEntityIterable(issues, "Issue", new QueryTree.PropertyRange(propertyName, PrimitiveAssociationSemantics.negativeInfinity(Long.class), PrimitiveAssociationSemantics.previousLess(to, Long.class)));
      }
      return issues;
    }
    return null;
  }

  @Override
  public boolean matchesIssue(Entity issue, IFilterField filterField, Context context, Entity me) {
    if (filterField instanceof DateFilterCreator) {
      Entity period = ((DateFilterCreator) filterField).getFilterValue();
      // The issue's value is read through the DateFieldType bean and the period entity decides the
      // match.
      return ((DatePeriodImpl) DnqUtils.getPersistentClassInstance(period, "DatePeriod")).matches(((DateFieldType) ServiceLocator.getBean("dateFieldType")).getValue(issue, getCustomFieldPrototype()), period);
    }
    return false;
  }

  @Override
  public Iterable<Entity> sort(Iterable<Entity> issues, Boolean ascDirection) {
    // A null direction is treated as false, meaning not ascending.
    ascDirection = (ascDirection != null ? ascDirection : false);
    final String propertyName = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(getCustomFieldPrototype(), "CustomFieldPrototype")).getId(getCustomFieldPrototype());
    return SortOperations.sort("Issue", propertyName, issues, SortOperations.toComparator(new ISelector<Entity, Comparable>() {
      public Comparable select(Entity it) {
        // The comparator reads the raw stored property with a null default, and the same property
        // name is passed to SortOperations.
        return (Comparable) PrimitiveAssociationSemantics.get(it, propertyName, null);
      }
    }), ascDirection);
  }
}
