/*
 * Builds the combo data model for a custom field whose values are user entities. Its label
 * function shows a user's visible name with login, and for a null entity it falls back to the
 * field's own value renderer. For a multi-valued field, the field's current values are loaded into
 * the model before it is returned.
 */
package jetbrains.youtrack.agile.common.components;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.ComplexCustomFieldWrapper;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UserCustomFieldEditor extends ModelCustomFieldEditor {
  @Override
  @NotNull
  public IComboDataModel getModel(final ComplexCustomFieldWrapper wrapper, @Nullable final Map<String, Object> filterParams) {
    // The renderer closes over the wrapper, so the null case reads the project custom field at
    // each call rather than at model creation.
    _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
      @Override
      public String invoke(Entity u) {
        if (!(EntityOperations.equals(u, null))) {
          return ((UserImpl)DnqUtils.getPersistentClassInstance(u, "User")).getVisibleNameWithLogin(u);
        } else {
          // With no user, the label comes from the project custom field's value renderer, which
          // gets the null entity as its input.
          return ((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(wrapper.getProjectCustomField(), "ProjectCustomField")).getValueRenderer(wrapper.getProjectCustomField()).getPresentation(u);
        }
      }
    };
    CustomFieldDataModel<Entity> result = new CustomFieldDataModel<Entity>(wrapper, filterParams, renderer);
    // Only multi-valued fields get current values set here. The raw Iterable cast fails if the
    // wrapper's value is not iterable.
    if (result.isMulti()) {
      result.setCurrentValues((Iterable) wrapper.getValue());
    }
    if (result == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "jetbrains/youtrack/agile/common/components/UserCustomFieldEditor", "getModel"));
    }
    return result;
  }
}
