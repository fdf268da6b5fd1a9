/*
 * Search-query keyword for group custom fields: it decides whether a group value is accepted,
 * finds issues for it and tests single issues against it. For group values, both paths widen the
 * base custom-field result with the by, commented-by and visible-to matches of the same group.
 * Queries combine these as a union and single issues as an OR. Other value kinds fall through to
 * the inherited behaviour.
 */
package jetbrains.charisma.customfields.complex.group;

import java.util.Collections;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.smartui.keyword.AloneCustomField;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ParserAloneGroupField extends AloneCustomField<Entity> {
    private CustomFieldType customFieldType;

    public ParserAloneGroupField(CustomFieldType customFieldType) {
        super("GROUP", SingleGroupFieldType.GROUP_TREES);
        this.customFieldType = customFieldType;
    }

    /**
     * A group value is accepted only if the context can see that group. Other values go to the
     * inherited check, which is not given the context.
     */
    public boolean acceptsFieldValue(Context context, Context.Activity activity, Iterable<Entity> projects, IFieldValue value) {
        if (value instanceof GroupFieldValue) {
            return context.isVisibleGroup(((GroupFieldValue) value).getFieldValue());
        }
        return super.acceptsFieldValue(activity, projects, value);
    }

    public Iterable<Entity> filter(IFieldValue filterField, Context context, Entity me) {
        // Issues matched by the group under PredefinedField.BY, COMMENTED_BY or VISIBLE_TO are added
        // to the base result, not intersected with it.
        Iterable<Entity> superIssues = super.filter(filterField, context, me);
        if (filterField instanceof GroupFieldValue) {
            final GroupFieldValue filterCreator = (GroupFieldValue) filterField;
            superIssues = QueryOperations.union(filterCreator.filter(PredefinedField.BY, context, me), superIssues);
            superIssues = QueryOperations.union(filterCreator.filter(PredefinedField.COMMENTED_BY, context, me), superIssues);
            superIssues = QueryOperations.union(filterCreator.filter(PredefinedField.VISIBLE_TO, context, me), superIssues);
        }
        return superIssues;
    }

    /**
     * The inherited result is widened only for group values; other values return it as is.
     */
    public Boolean matchesIssue(Entity issue, IFieldValue filterField, Context context, Entity me) {
        Boolean superMatches = super.matchesIssue(issue, filterField, context, me);
        if (filterField instanceof GroupFieldValue) {
            final GroupFieldValue filterCreator = (GroupFieldValue) filterField;
            superMatches = conjunctMatches(issue, superMatches, filterCreator);
        }
        return superMatches;
    }

    /**
     * Returns null for anything that is not a GroupFieldValue, which
     * getReadPermittedProjectCustomFields treats as no fields.
     */
    protected BaseFieldValue<Entity> as(IFieldValue filterField) {
        return asType(filterField, GroupFieldValue.class);
    }

    /**
     * For a group value, returns the project custom fields the current user may read that are also
     * GroupProjectCustomField entities; otherwise returns an empty list.
     */
    public Iterable<Entity> getReadPermittedProjectCustomFields(IFieldValue value, boolean sorted) {
        if (as(value) == null) {
            return Collections.emptyList();
        }

        final Iterable<Entity> userFields = ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getReadPermittedProjectCustomFields(sorted, CurrentUserResidence.getResident());

        return QueryOperations.<Entity>intersect(userFields, QueryOperations.<Entity>queryGetAll("GroupProjectCustomField"));
    }

    protected CustomFieldType getCustomFieldType() {
        return customFieldType;
    }

    /**
     * Three-valued OR in which null means undecided: any true returns true at once, and a false
     * from a check replaces the running result. Null comes back only if the inherited result and
     * all three checks are null. For example, inherited null, by null, commented-by false and
     * visible-to null give false, while inherited false with all checks null stays false.
     */
    private static Boolean conjunctMatches(final Entity issue, Boolean matches, GroupFieldValue groupFilterCreator) {
        if (matches != null && matches) {
            return true;
        }

        final Boolean matchesBy = GroupFieldValue.matchesIssue(issue, PredefinedField.BY, groupFilterCreator);
        if (matchesBy != null) {
            if (matchesBy) {
                return true;
            }
            matches = false;
        }

        final Boolean matchesCommented = GroupFieldValue.matchesIssue(issue, PredefinedField.COMMENTED_BY, groupFilterCreator);
        if (matchesCommented != null) {
            if (matchesCommented) {
                return true;
            }
            matches = matchesCommented;
        }

        final Boolean matchesVisibleTo = GroupFieldValue.matchesIssue(issue, PredefinedField.VISIBLE_TO, groupFilterCreator);
        if (matchesVisibleTo != null) {
            if (matchesVisibleTo) {
                return true;
            }
            matches = matchesVisibleTo;
        }
        return matches;
    }

    @SuppressWarnings("unchecked")
    private static <T> T asType(Object o, Class<T> type) {
        return type.isInstance(o) ? (T) o : null;
    }
}
