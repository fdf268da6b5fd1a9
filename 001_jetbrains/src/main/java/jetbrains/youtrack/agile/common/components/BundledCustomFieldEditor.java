/*
 * Supplies the combobox data model for custom fields that isApplicable identifies as
 * BundleProjectCustomField entities. Colors come from the field's persistent FieldImpl instance.
 */
package jetbrains.youtrack.agile.common.components;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.ComplexCustomFieldWrapper;
import jetbrains.charisma.customfields.complex.common.FieldImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BundledCustomFieldEditor extends ModelCustomFieldEditor {
    @Override
    @NotNull
    public IComboDataModel getModel(ComplexCustomFieldWrapper wrapper, @Nullable Map<String, Object> params) {
        CustomFieldDataModel<Entity> model = new CustomFieldDataModel<Entity>(wrapper, params, null) {
            @Override
            public String getColor(Entity entity) {
                // With no entity there is no color class, so the empty string is returned.
                if (EntityOperations.equals(entity, null)) {
                    return "";
                }
                return ((FieldImpl)DnqUtils.getPersistentClassInstance(entity, "Field")).getMyColor(entity);
            }
        };
        // Multi-valued fields copy the wrapper's current value, cast to Iterable, into the model;
        // single-valued fields are left as the constructor built them.
        if (model.isMulti()) {
            model.setCurrentValues((Iterable) wrapper.getValue());
        }
        return model;
    }

    @Override
    public boolean isApplicable(Entity field) {
        return DnqUtils._instanceOf(field, "BundleProjectCustomField");
    }
}
