/*
 * Adapts a date custom field to the issue search language, turning parsed date keywords into Issue
 * queries, per-issue checks and sorting. A date period value is handled directly, and any other
 * value falls back to the parent class. Single-period filtering and two-bound range queries both
 * end in the private filter(DatePeriod). That method narrows all Issue entities by property ranges
 * on the field's prototype id. matchesIssue and matchesIssueRange read the issue's value through
 * the dateFieldType bean and let the period decide the match.
 */
package jetbrains.charisma.customfields.simple.date;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.smartui.keyword.CategorizedCustomField;
import jetbrains.charisma.smartui.keyword.DateGrouping;
import jetbrains.charisma.smartui.parser.date.DatePeriod;
import jetbrains.charisma.smartui.parser.date.RangeDatePeriod;
import jetbrains.charisma.smartui.parser.filterCreator.DatePeriodFieldValue;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyRange;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.DateTimeFieldType;

public class ParserDateField extends CategorizedCustomField {
  /**
   * Parser tree keys this field accepts, in this order, returned as one shared list by
   * getTreeKeys.
   */
  private static final Iterable<String> DATE_TREES = ListSequence.fromListAndArray(new ArrayList<String>(), "EMPTY_CUSTOM_FIELD", "DATE_TIME", "DATE_PERIOD");

  public ParserDateField(Entity field) {
    super(field);
  }

  @Override
  public Iterable<String> getTreeKeys() {
    return DATE_TREES;
  }

  @Override
  protected CustomFieldType getCustomFieldType() {
    return (DateFieldType) ServiceLocator.getBean("dateFieldType");
  }

  @Override
  public IFieldValue findKeyWord(Object it, DateGrouping grouping) {
      // The value is cast to Long, so a non-Long value fails with a ClassCastException.
      return grouping.period((Long) it);
  }

  @Override
  public boolean acceptsFieldValue(Context.Activity activity, Iterable<Entity> projects, IFieldValue value) {
    // Date periods are accepted without the parent's activity and project checks.
    if (value instanceof DatePeriodFieldValue) {
      return true;
    }
    return super.acceptsFieldValue(activity, projects, value);
  }

  @SuppressWarnings("unchecked")
  @Override
  public Iterable<Entity> filter(IFieldValue filterField, Context context, final Entity me) {
    if (filterField instanceof DatePeriodFieldValue) {
      DatePeriodFieldValue<? extends DatePeriod> filterCreator = (DatePeriodFieldValue<? extends DatePeriod>) filterField;
      DatePeriod period = filterCreator.getFieldValue();
      return filter(period);
    }

    return super.filter(filterField, context, me);
  }

  @Override
  public Boolean matchesIssue(Entity issue, IFieldValue filterField, Context context, final Entity me) {
    if (filterField instanceof DatePeriodFieldValue) {
      DatePeriodFieldValue<? extends DatePeriod> filterCreator = (DatePeriodFieldValue<? extends DatePeriod>) filterField;
      DatePeriod period = filterCreator.getFieldValue();
      // The issue's value goes to period.matches as is, including null; how a null is treated is
      // left to the period.
      return period.matches(((DateFieldType) ServiceLocator.getBean("dateFieldType")).getValue(issue, this.getCustomFieldPrototype()));
    }

    return super.matchesIssue(issue, filterField, context, me);
  }

  @Override
  public Iterable<Entity> getIssueRange(IFieldValue leftBound, IFieldValue rightBound, Context context, final Entity me) {
    // A null pair means the bounds were not both date periods; the method then returns null and
    // does not use the parent.
    Tuples._2<DatePeriod, DatePeriod> range = getRange(leftBound, rightBound);
    if (range != null) {
      return filter(new RangeDatePeriod(range._0(), range._1()));
    }
    return null;
  }

  @Override
  public Boolean matchesIssueRange(Entity issue, IFieldValue leftBound, IFieldValue rightBound, Context context, final Entity me) {
    Tuples._2<DatePeriod, DatePeriod> range = getRange(leftBound, rightBound);
    if (range != null) {
      RangeDatePeriod rangePeriod = new RangeDatePeriod(range._0(), range._1());
      Long value = ((DateFieldType) ServiceLocator.getBean("dateFieldType")).getValue(issue, this.getCustomFieldPrototype());
      // An issue with no date returns null, the same as bounds that are not both date periods,
      // rather than false.
      if (DateTimeOperations.compare(value, CompareType.NE, null, DateTimeFieldType.millisOfSecond())) {
        return rangePeriod.matches(value);
      }
    }
    return null;
  }

  /**
   * Pairs the two bound periods; the range built from them starts from the left period and ends at
   * the right one.
   */
  private Tuples._2<DatePeriod, DatePeriod> getRange(IFieldValue leftBound, IFieldValue rightBound) {
    if (leftBound instanceof DatePeriodFieldValue && rightBound instanceof DatePeriodFieldValue) {
      DatePeriodFieldValue<? extends DatePeriod> a = (DatePeriodFieldValue<? extends DatePeriod>) leftBound;
      DatePeriodFieldValue<? extends DatePeriod> b = (DatePeriodFieldValue<? extends DatePeriod>) rightBound;

      DatePeriod left = a.getFieldValue();
      DatePeriod right = b.getFieldValue();

      return MultiTuple.<DatePeriod,DatePeriod>from(left, right);
    }
    return null;
  }

  /**
   * Each period end is optional; a period with neither end set returns every Issue unfiltered.
   */
  private Iterable<Entity> filter(DatePeriod period) {
    Long to = period.getTo();
    Long from = period.getFrom();
    // The issue property holding this field's value is named by the prototype's id, so query and
    // sort both read the same property.
    String propertyName = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(getCustomFieldPrototype(), "AbstractCustomFieldPrototype")).getId(getCustomFieldPrototype());
    Iterable<Entity> issues = QueryOperations.queryGetAll("Issue");
    // A set from becomes an inclusive lower bound, open to positive infinity.
    if (DateTimeOperations.compare(from, CompareType.NE, null, DateTimeFieldType.millisOfSecond())) {
      issues = QueryOperations.query(issues, "Issue", new PropertyRange(propertyName, from, PrimitiveAssociationSemantics.positiveInfinity(Long.class)));
    }
    // A set to becomes an upper bound of previousLess(to) rather than to itself; for example,
    // from=100 and to=200 give two chained range queries from 100 up to previousLess(200).
    if (DateTimeOperations.compare(to, CompareType.NE, null, DateTimeFieldType.millisOfSecond())) {
      issues = QueryOperations.query(issues, "Issue", new PropertyRange(propertyName, PrimitiveAssociationSemantics.negativeInfinity(Long.class), PrimitiveAssociationSemantics.previousLess(to, Long.class)));
    }
    return issues;
  }

  @Override
  public Iterable<Entity> sort(Iterable<Entity> issues, Boolean direction) {
    // A null direction is treated as false, so the sort runs descending.
    final boolean ascDirection = direction != null ? direction : false;
    String propertyName = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(getCustomFieldPrototype(), "AbstractCustomFieldPrototype")).getId(getCustomFieldPrototype());
    return QueryOperations.query(issues, "Issue", new SortByProperty(null, propertyName, ascDirection));
  }
}
