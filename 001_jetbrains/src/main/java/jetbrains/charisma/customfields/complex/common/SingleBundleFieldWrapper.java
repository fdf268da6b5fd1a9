/*
 * Wraps a single-valued bundle custom field for an issue container. It exposes the stored value as
 * T, and also as a plain Entity through the fake value accessors. The possible values are the
 * children of the field's bundle in that bundle's sorted order.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.charisma.persistent.IssueContainer;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class SingleBundleFieldWrapper<T extends Entity> extends ComplexCustomFieldWrapper<Entity, T> {

    public SingleBundleFieldWrapper(final IssueContainer i, final Entity field, final CustomFieldType type) {
        super(i, field, type);
    }

    public Iterable<Entity> getPossibleValues() {
        return ((FieldBundleImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(field, "bundle"), "FieldBundle")).getSorted(AssociationSemantics.getToOne(field, "bundle"));
    }

    @Override
    public boolean lazyLoadValues() {
        // Lazy loading is used only when the base class allows it and the field's bundle does not
        // lazily load its elements for a draft.
        return super.lazyLoadValues() && !((BundleImpl) DnqUtils.getPersistentClassInstance(((BundleProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "BundleProjectCustomField")).getBundle(field), "Bundle")).isLazyLoadElementsForDraft(((BundleProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "BundleProjectCustomField")).getBundle(field));
    }

    @Override
    public T getValue() {
        return (T) this.getFieldValue();
    }

    public void setValue(T obj) {
        this.setFieldValue(obj);
    }

    /**
     * The fake value accessors forward to getValue and setValue, casting between Entity and T.
     */
    public Entity getFakeValue() {
        return this.getValue();
    }

    public void setFakeValue(Entity obj) {
        this.setValue((T) obj);
    }

}
