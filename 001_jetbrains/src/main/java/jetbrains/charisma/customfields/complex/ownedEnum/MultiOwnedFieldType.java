/*
 * Defines the multi-value custom field type whose values come from owned-field bundles. It
 * supplies the keys used by the query parser and the "OwnedField" value type, and it creates new
 * bundles through OwnedFieldBundleImpl.
 */
package jetbrains.charisma.customfields.complex.ownedEnum;

import jetbrains.charisma.customfields.complex.common.MultiBundleFieldType;
import jetbrains.charisma.customfields.complex.common.ParserMultiBundleField;
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldKeyWordInstaller;
import jetbrains.exodus.entitystore.Entity;

public class MultiOwnedFieldType extends MultiBundleFieldType {

    public MultiOwnedFieldType() {
    }

    @Override
    protected CustomFieldKeyWordInstaller createInstaller() {
        // The installer wraps each custom field entity in a ParserMultiBundleField tied to this
        // type, so parser keywords resolve against owned-field bundles.
        return new CustomFieldKeyWordInstaller<ParserMultiBundleField>(this) {
            @Override
            protected ParserMultiBundleField toField(Entity field) {
                return new ParserMultiBundleField<>(field, MultiOwnedFieldType.this);
            }
        };
    }

    @Override
    public Iterable<String> getTreeKeys() {
        // Tree keys come from OwnedFieldValue's shared constant, so both classes use the same set.
        return OwnedFieldValue.CUSTOM_OWNED_FIELD_TREES;
    }

    @Override
    public String getKey() {
        return "CUSTOM_OWNED_FIELD";
    }

    @Override
    public String getValueType() {
        return "OwnedField";
    }

    @Override
    public Entity createBundle(final String name) {
        return OwnedFieldBundleImpl.constructor(name);
    }

}
