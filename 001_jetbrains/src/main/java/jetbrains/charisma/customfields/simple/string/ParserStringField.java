/*
 * Adapts a string custom field to the issue query language. String keywords arrive as
 * StringFieldValue objects, and each call fetches the "stringFieldType" bean to query or read
 * issue values; any other value type goes to the CategorizedCustomField superclass, except in the
 * range methods, which return null. A single trailing '*' switches filtering and matching from
 * exact equality to a prefix test. Ranges are case-insensitive and inclusive at both ends.
 */
package jetbrains.charisma.customfields.simple.string;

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
import org.apache.commons.lang.StringUtils;

public class ParserStringField extends CategorizedCustomField {
    public ParserStringField(Entity field) {
        super(field);
    }

    @Override
    public Iterable<String> getTreeKeys() {
        // Reuses the tree keys declared by StringFieldType: the empty-field tree plus the STRINGS
        // tree that StringFieldType.install registers.
        return StringFieldType.STRINGS_TREES;
    }

    @Override
    protected CustomFieldType getCustomFieldType() {
        return (StringFieldType) ServiceLocator.getBean("stringFieldType");
    }

    @Override
    public IFieldValue findKeyWord(Object it, DateGrouping grouping) {
        // The argument is cast to String and wrapped with an empty description, so a non-String
        // argument throws ClassCastException.
        return new StringFieldValue((String) it, "");
    }

    @Override
    public boolean acceptsFieldValue(Context.Activity activity, Iterable<Entity> projects, IFieldValue value) {
        if (value instanceof StringFieldValue) {
            return true;
        }
        return super.acceptsFieldValue(activity, projects, value);
    }

    @Override
    public Iterable<Entity> filter(IFieldValue filterField, Context context, Entity me) {
        if (filterField instanceof StringFieldValue) {
            String stringValue = ((StringFieldValue) filterField).getFieldValue();
            // "abc*" yields the prefix "abc" and a starts-with query over all issues. Any other
            // text is matched exactly, including a lone "*", whose prefix is empty.
            String wildcardedValue = getWildcardedValue(stringValue);

            if (wildcardedValue != null && wildcardedValue.length() > 0) {
                return ((StringFieldType) ServiceLocator.getBean("stringFieldType")).filterIssuesStartWith(QueryOperations.queryGetAll("Issue"), getCustomFieldPrototype(), wildcardedValue);
            } else {
                return ((StringFieldType) ServiceLocator.getBean("stringFieldType")).filterIssues(QueryOperations.queryGetAll("Issue"), getCustomFieldPrototype(), stringValue);
            }
        }
        return super.filter(filterField, context, me);
    }

    @Override
    public Boolean matchesIssue(Entity issue, IFieldValue filterField, Context context, Entity me) {
        if (filterField instanceof StringFieldValue) {
            String stringValue = ((StringFieldValue) filterField).getFieldValue();
            String wildcardedValue = getWildcardedValue(stringValue);
            // Mirrors filter for a single issue so both paths agree. The prefix "abc" matches
            // "abcd" but never an empty value. Without a usable wildcard, the stored value must
            // equal the text exactly, case included, and null matches only null.
            String issueValue = ((StringFieldType) ServiceLocator.getBean("stringFieldType")).getValue(issue, getCustomFieldPrototype());


            if (wildcardedValue != null && wildcardedValue.length() > 0) {
                return issueValue != null && issueValue.length() > 0 && issueValue.startsWith(wildcardedValue);
            } else {
                return equalsNullSafe(issueValue, stringValue);
            }
        }
        return super.matchesIssue(issue, filterField, context, me);
    }

    @Override
    public Iterable<Entity> getIssueRange(IFieldValue leftBound, IFieldValue rightBound, Context context, Entity me) {
        // Needs both bounds to be string values; otherwise null is returned without asking the
        // superclass.
        Tuples._2<String, String> range = getRange(leftBound, rightBound);

        if(range != null){
            return ((StringFieldType)ServiceLocator.getBean("stringFieldType")).rangeFilterIssues(QueryOperations.queryGetAll("Issue"), getCustomFieldPrototype(), range._0(), range._1());
        }

        return null;
    }

    @Override
    public Boolean matchesIssueRange(Entity issue, IFieldValue leftBound, IFieldValue rightBound, Context context, Entity me) {
        Tuples._2<String, String> range = getRange(leftBound, rightBound);

        if(range != null){
            String value = ((StringFieldType)ServiceLocator.getBean("stringFieldType")).getValue(issue, getCustomFieldPrototype());

            if(value != null && value.length() > 0){
                // An empty bound leaves that side open. With the range ("b","d"), the value "C"
                // passes both checks because comparison ignores case. An issue with an empty value
                // yields null, not false.
                boolean leftBoundMatches = isEmptyLeftBound(range._0()) || range._0().compareToIgnoreCase(value) <= 0;
                boolean rightBoundMatches = isEmptyRightBound(range._1()) || 0 <= range._1().compareToIgnoreCase(value);
                return leftBoundMatches && rightBoundMatches;
            }
        }

        return null;
    }

    /**
     * Swaps the bounds so that left <= right, ignoring case: "zeta".."alpha" becomes
     * ("alpha","zeta").
     */
    private Tuples._2<String, String> getRange(IFieldValue leftBound, IFieldValue rightBound) {
        if (leftBound instanceof StringFieldValue && rightBound instanceof StringFieldValue) {
            StringFieldValue l = (StringFieldValue) leftBound;
            StringFieldValue r = (StringFieldValue) rightBound;
            String left = l.getFieldValue();
            String right = r.getFieldValue();

            if (left.compareToIgnoreCase(right) > 0) {
                String buff = right;
                right = left;
                left = buff;
            }
            return MultiTuple.<String,String>from(left, right);
        }
        return null;
    }

    @Override
    public Iterable<Entity> sort(Iterable<Entity> issues, Boolean ascDirection) {
        // A null direction means ascending. The sort key is the property named by the prototype's
        // id, which is the same property that filterIssuesStartWith queries.
        ascDirection = ascDirection != null ? ascDirection : true;
        String propertyName = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(getCustomFieldPrototype(), "AbstractCustomFieldPrototype")).getId(getCustomFieldPrototype());
        return QueryOperations.query(issues, "Issue", new SortByProperty(null,propertyName,ascDirection));
    }

    /**
     * Returns the text before a trailing '*', or null. "abc*" gives "abc". "a*b*" gives null
     * because indexOf finds the first star, which is not the last character, so such text is
     * matched literally.
     */
    private String getWildcardedValue(String value){
        String wildcardedValue = null;
        if (value != null && value.length() > 0) {
            if (value.indexOf('*') == value.length() - 1) {
                wildcardedValue = StringUtils.substring(value, 0, value.length() - 1);
            }
        }
        return wildcardedValue;
    }

    private static boolean equalsNullSafe(Object a, Object b) {
        // Two nulls are equal; null and non-null are not.
        return a != null ? a.equals(b) : a == b;
    }

    /**
     * A null or empty bound removes the lower limit; isEmptyRightBound does the same for the upper
     * limit.
     */
    public static boolean isEmptyLeftBound(String str){
        return str == null || str.length() == 0;
    }

    public static boolean isEmptyRightBound(String str){
        return str == null || str.length() == 0;
    }
}
