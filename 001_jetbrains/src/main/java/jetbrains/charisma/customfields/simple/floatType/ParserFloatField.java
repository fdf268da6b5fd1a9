/*
 * Query-parser field for a float custom field. It binds the FLOATS and empty-value trees, turns
 * stored values into FloatFieldValue keywords, and answers filter, range and sort requests. When a
 * FloatFieldValue is given, it uses the "floatFieldType" bean either as a database query over all
 * issues (filter, getIssueRange) or as an in-memory check on one issue (matchesIssue,
 * matchesIssueRange). Other kinds of value fall back to CategorizedCustomField. Range bounds
 * always pass through getRange, which puts them in order.
 */
package jetbrains.charisma.customfields.simple.floatType;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.smartui.keyword.CategorizedCustomField;
import jetbrains.charisma.smartui.keyword.DateGrouping;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ParserFloatField extends CategorizedCustomField {

  public ParserFloatField(Entity field) {
    super(field);
  }

  @Override
  public Iterable<String> getTreeKeys() {
    return FloatFieldType.FLOATS_TREES;
  }

  @Override
  protected CustomFieldType getCustomFieldType() {
    return (FloatFieldType) ServiceLocator.getBean("floatFieldType");
  }

  @Override
  public IFieldValue findKeyWord(Object it, DateGrouping grouping) {
    Float f = (Float) it;
    // A null value becomes keyword 0 with text "0". Otherwise the text comes from String.valueOf,
    // so 1e10f gives "1.0E10" rather than the formatter pattern.
    return new FloatFieldValue(f, (f == null) ? null : String.valueOf(it), "");
  }

  public boolean acceptsFieldValue(Context.Activity activity, Iterable<Entity> projects, IFieldValue value) {
    // Any FloatFieldValue is accepted, whatever the activity or projects.
    if (value instanceof FloatFieldValue) {
      return true;
    }
    return super.acceptsFieldValue(activity, projects, value);
  }

  public Iterable<Entity> filter(IFieldValue filterField, Context context, Entity me) {
    if (filterField instanceof FloatFieldValue) {
      Float floatValue = ((FloatFieldValue) filterField).getFieldValue();
      // Starts from all issues and lets the type's filterIssues narrow them by this prototype and
      // the number.
      return ((FloatFieldType) ServiceLocator.getBean("floatFieldType")).filterIssues(QueryOperations.<Entity>queryGetAll("Issue"), getCustomFieldPrototype(), floatValue);
    }
    return super.filter(filterField, context, me);
  }

  public Boolean matchesIssue(Entity issue, IFieldValue filterField, Context context, Entity me) {
    if (filterField instanceof FloatFieldValue) {
      Float floatValue = ((FloatFieldValue) filterField).getFieldValue();
      // Float.equals compares bit patterns, so 0.0f and -0.0f count as different and NaN matches
      // NaN.
      return isEqual(((FloatFieldType) ServiceLocator.getBean("floatFieldType")).getValue(issue, getCustomFieldPrototype()), floatValue);
    }
    return super.matchesIssue(issue, filterField, context, me);
  }

  @Override
  public Iterable<Entity> getIssueRange(IFieldValue leftBound, IFieldValue rightBound, Context context, Entity me) {
    Tuples._2<Float, Float> range = getRange(leftBound, rightBound);
    if (range != null) {
      return ((FloatFieldType) ServiceLocator.getBean("floatFieldType")).rangeFilterIssues(QueryOperations.<Entity>queryGetAll("Issue"), getCustomFieldPrototype(), range._0(), range._1());
    }
    // If either bound is not a FloatFieldValue, the result is null and the base class is not
    // consulted.
    return null;
  }

  @Override
  public Boolean matchesIssueRange(Entity issue, IFieldValue leftBound, IFieldValue rightBound, Context context, Entity me) {
    Tuples._2<Float, Float> range = getRange(leftBound, rightBound);
    if (range != null) {
      Float value = ((FloatFieldType) ServiceLocator.getBean("floatFieldType")).getValue(issue, getCustomFieldPrototype());
      if (value != null) {
        // A null bound is treated as open. An issue with no value gets null rather than false.
        boolean matchesLeft = range._0() == null || range._0() <= value;
        boolean matchesRight = range._1() == null || value <= range._1();
        return matchesLeft && matchesRight;
      }
    }
    return null;
  }

  private Tuples._2<Float, Float> getRange(IFieldValue leftBound, IFieldValue rightBound) {
    if (leftBound instanceof FloatFieldValue && rightBound instanceof FloatFieldValue) {
      final FloatFieldValue l = (FloatFieldValue) leftBound;
      final FloatFieldValue r = (FloatFieldValue) rightBound;
      Float left = l.getFieldValue();
      Float right = r.getFieldValue();
      // The bounds are swapped when they are reversed, so bounds 5 and 2 become the range (2, 5).
      if (left > right) {
        Float buff = right;
        right = left;
        left = buff;
      }
      return MultiTuple.<Float, Float>from(left, right);
    }
    return null;
  }

  public Iterable<Entity> sort(Iterable<Entity> issues, Boolean ascDirection) {
    // A null direction means ascending.
    ascDirection = (ascDirection != null ? ascDirection : true);
    // Sorting uses the prototype's id as the issue property name.
    String propertyName = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(getCustomFieldPrototype(), "AbstractCustomFieldPrototype")).getId(getCustomFieldPrototype());
    return QueryOperations.query(issues, "Issue", new SortByProperty(null, propertyName, ascDirection));
  }

  /**
   * Two nulls are equal; a null is never equal to a non-null value.
   */
  private static boolean isEqual(Object a, Object b) {
    return (a != null ? a.equals(b) : a == b);
  }
}
