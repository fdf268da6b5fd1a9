/*
 * Defines a bundle custom field type in which an issue holds at most one bundle element. The
 * element is kept as a to-one link on the issue, named by the prototype's id. getValue follows
 * that link, and setValue sets a many-to-one association from the value to the issue under the
 * same id. getValues and setValues adapt the single value to the collection-based interface.
 * canSetValue checks a candidate against the bundle of the issue's project field.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Collections;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.IssueContainer;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public abstract class SingleBundleFieldType<T extends Entity> extends BundleCustomFieldType<T> {

    @Override
    public Iterable<Entity> filterIssues(Iterable<Entity> issues, Entity prototype, T value) {
        // Filtering is done purely by the stored value, through filterIssuesByValue.
        return filterIssuesByValue(issues, prototype, value);
    }

    @Override
    public Iterable<Entity> selectValues(Iterable<Entity> issues, Entity prototype) {
        // Returns the distinct targets of the link named by the prototype id across the given
        // issues.
        return QueryOperations.selectDistinct(issues, ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getId(prototype));
    }

    @Override
    public Iterable<Object> getValues(Entity issue, Entity prototype) {
        final T value = this.getValue(issue, prototype);
        // Callers get a sequence of zero or one items: empty when the issue has no value,
        // otherwise just that value.
        return EntityOperations.equals(value, null) ? Sequence.<Object>fromIterable(Collections.<Object>emptyList()) : Sequence.<Object>singleton(value);
    }

    @Override
    public BundleFieldValueRenderer<T> getValueRenderer(String nullValue) {
        return new BundleFieldValueRenderer<T>(nullValue);
    }

    @Override
    public T getValue(Entity issue, Entity prototype) {
        return (T) AssociationSemantics.getToOne(issue, ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getId(prototype));
    }

    @Override
    public void setValues(Entity issue, Entity prototype, Iterable<Object> values) {
        // Only the first element of values is used; any others are ignored.
        this.setValue(issue, prototype, (T) (Entity) Sequence.<Object>fromIterable(values).first());
    }

    @Override
    public void setValue(Entity issue, Entity prototype, T value) {
        final String id = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getId(prototype);
        // The prototype id is passed as both association names, linking the value to the issue on
        // the many-to-one side.
        UndirectedAssociationSemantics.setManyToOne(value, id, id, issue);
    }

    @Override
    public boolean isMultiValue() {
        return false;
    }

    @Override
    public SingleBundleFieldWrapper<T> getFieldWrapper(IssueContainer i, Entity field) {
        return new SingleBundleFieldWrapper<T>(i, field, this);
    }

    @Override
    public boolean canSetValue(Entity issue, Entity prototype, Object value) {
        // The base type's checks run first, and any rejection there is final.
        if (!super.canSetValue(issue, prototype, value)) {
            return false;
        }
        // Resolves the project custom field for the issue's project and prototype, viewed as a
        // BundleProjectCustomField.
        final Entity field = DnqUtils.cast(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getProjectCustomField(AssociationSemantics.getToOne(issue, "project"), prototype), "BundleProjectCustomField");
        if (value == null) {
            // A null value is allowed only when the field's canBeEmpty flag is true.
            return (Boolean) PrimitiveAssociationSemantics.get(field, "canBeEmpty", Boolean.class, null);
        }
        // A non-null value is accepted only if it is a Field and one of the children of the
        // field's bundle.
        return (DnqUtils._instanceOf(value, "Field")) && (QueryOperations.contains(AssociationSemantics.getToMany(AssociationSemantics.getToOne(field, "bundle"), "children"), DnqUtils.cast(value, "Field")));
    }

}
