/*
 * Connects an integer custom field to the issue search parser, covering exact-value filters,
 * ranges and sorting. Every method that receives an IntegerFieldValue handles it here. It looks up
 * the "integerFieldType" bean from ServiceLocator on each call and checks all Issue entities
 * against this field's prototype. Any other kind of value goes to the CategorizedCustomField
 * superclass. The two range methods share getRange, which returns bounds only when both sides are
 * integer values and puts them in ascending order.
 */
package jetbrains.charisma.customfields.simple.integer;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.smartui.keyword.CategorizedCustomField;
import jetbrains.charisma.smartui.keyword.DateGrouping;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ParserIntegerField extends CategorizedCustomField {
	public ParserIntegerField(Entity field) {
		super(field);
	}

	protected CustomFieldType getCustomFieldType() {
		return (IntegerFieldType) ServiceLocator.getBean("integerFieldType");
	}

	/**
	 * The keyword of a grouped integer value, with no description. The value must be an Integer.
	 */
	public IFieldValue findKeyWord(Object it, DateGrouping grouping) {
		// The grouping argument plays no part. A value that is not an Integer fails the cast with
		// a ClassCastException.
		return new IntegerFieldValue((Integer) it, "");
	}

	@Override
	public Iterable<String> getTreeKeys() {
		return IntegerFieldType.INTEGERS_TREES;
	}

	@Override
	public boolean acceptsFieldValue(Context.Activity activity, Iterable<Entity> projects, IFieldValue value) {
		// An integer value is accepted whatever the activity or projects are. Only other kinds of
		// value reach the superclass checks.
		if (value instanceof IntegerFieldValue) {
			return true;
		}
		return super.acceptsFieldValue(activity, projects, value);
	}

	@Override
	public Iterable<Entity> filter(IFieldValue filterField, Context context, Entity me) {
		if (filterField instanceof IntegerFieldValue) {
			Integer intValue = ((IntegerFieldValue) filterField).getFieldValue();
			// The query starts from every Issue entity, so context and me do not narrow the
			// result.
			return ((IntegerFieldType) ServiceLocator.getBean("integerFieldType")).filterIssues(QueryOperations.<Entity>queryGetAll("Issue"), getCustomFieldPrototype(), intValue);
		}
		return super.filter(filterField, context, me);
	}

	@Override
	public Boolean matchesIssue(Entity issue, IFieldValue filterField, Context context, Entity me) {
		if (filterField instanceof IntegerFieldValue) {
			Integer intValue = ((IntegerFieldValue) filterField).getFieldValue();
			// nullSafeEquals means an issue with no stored value matches only when the filter
			// value is null as well.
			return nullSafeEquals(((IntegerFieldType) ServiceLocator.getBean("integerFieldType")).getValue(issue, getCustomFieldPrototype()), intValue);
		}
		return super.matchesIssue(issue, filterField, context, me);
	}

	@Override
	public Iterable<Entity> getIssueRange(IFieldValue leftBound, IFieldValue rightBound, Context context, Entity me) {
		// Bounds come back as null when either side is not an IntegerFieldValue. In that case this
		// method returns null and does not delegate to the superclass.
		final Tuples._2<Integer, Integer> range = getRange(leftBound, rightBound);
		if (range != null) {
			return ((IntegerFieldType) ServiceLocator.getBean("integerFieldType")).rangeFilterIssues(QueryOperations.<Entity>queryGetAll("Issue"), getCustomFieldPrototype(), range._0(), range._1());
		}
		return null;
	}

	@Override
	public Boolean matchesIssueRange(Entity issue, IFieldValue leftBound, IFieldValue rightBound, Context context, Entity me) {
		final Tuples._2<Integer, Integer> range = getRange(leftBound, rightBound);
		if (range != null) {
			final Integer value = ((IntegerFieldType) ServiceLocator.getBean("integerFieldType")).getValue(issue, getCustomFieldPrototype());
			// An issue without a stored value gives null, not false, just as a non-integer range
			// does.
			if (value != null) {
				// Both ends are inclusive, and a null bound leaves that side open. With range (3,
				// 7), the value 7 matches and 8 fails.
				final boolean matchesLeft = range._0() == null || range._0() <= value;
				final boolean matchesRight = range._1() == null || value <= range._1();
				return matchesLeft && matchesRight;
			}
		}
		return null;
	}

	private Tuples._2<Integer, Integer> getRange(IFieldValue leftBound, IFieldValue rightBound) {
		if (leftBound instanceof IntegerFieldValue && rightBound instanceof IntegerFieldValue) {
			final IntegerFieldValue l = (IntegerFieldValue) leftBound;
			final IntegerFieldValue r = (IntegerFieldValue) rightBound;
			Integer left = (Integer) l.getFieldValue();
			Integer right = (Integer) r.getFieldValue();
			// order the bounds so that left is the smaller one
			if (left > right) {
				Integer buff = right;
				right = left;
				left = buff;
			}
			return MultiTuple.from(left, right);
		}
		return null;
	}

	@Override
	public Iterable<Entity> sort(Iterable<Entity> issues, Boolean ascDirection) {
		// null means ascending
		ascDirection = ascDirection != null ? ascDirection : true;

		// The sort property name is the prototype's id, taken from its
		// AbstractCustomFieldPrototype persistent class. SortByProperty then orders the given
		// issues by that property.
		final String propertyName = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(getCustomFieldPrototype(), "AbstractCustomFieldPrototype")).getId(getCustomFieldPrototype());
		return QueryOperations.<Entity>query(issues, "Issue", new SortByProperty(null, propertyName, ascDirection));
	}

	private static boolean nullSafeEquals(Object first, Object second) {
		// Two nulls are equal. A null paired with a non-null value is not equal in either order.
		return first != null ? first.equals(second) : first == second;
	}
}
