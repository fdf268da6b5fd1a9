/*
 * Custom-field editor whose edit view is a light bound combobox; subclasses supply only the combo
 * data model, built from the field and the optional params map.
 */
package jetbrains.youtrack.agile.common.components;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.ComplexCustomFieldWrapper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ModelCustomFieldEditor extends StatelessCustomFieldEditor<ComplexCustomFieldWrapper> {
  @NotNull
  public abstract IComboDataModel getModel(ComplexCustomFieldWrapper customField, @Nullable Map<String, Object> params);

  @Override
  protected NameComponentTemplate getEditTemplate(ComplexCustomFieldWrapper customField, @Nullable Map<String, Object> params) {
    // getModel is called again for each edit template, and its result must not be null.
    return BindedComboboxLightTemplate.build( BindedComboboxLightTemplate.BindedComboboxLightBuilder.create().model(getModel(customField,params)));
  }
}
