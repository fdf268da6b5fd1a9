/*
 * Builds the combo data model for a user-group custom field. It passes no label function, and for
 * a multi-valued field it loads the field's current values into the model.
 */
package jetbrains.youtrack.agile.common.components;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.ComplexCustomFieldWrapper;
import jetbrains.exodus.entitystore.Entity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UserGroupCustomFieldEditor extends ModelCustomFieldEditor {
  @Override
  @NotNull
  public IComboDataModel getModel(final ComplexCustomFieldWrapper wrapper, @Nullable final Map<String, Object> filterParams) {
    // A null renderer is passed, so labelling is left to whatever default the data model applies.
    CustomFieldDataModel<Entity> result = new CustomFieldDataModel<Entity>(wrapper, filterParams, null);
    if (result.isMulti()) {
      // The raw cast to Iterable throws ClassCastException if a multi-valued field's value is not
      // iterable.
      result.setCurrentValues((Iterable) wrapper.getValue());
    }
    if (result == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "jetbrains/youtrack/agile/common/components/UserGroupCustomFieldEditor", "getModel"));
    }
    return result;
  }
}
