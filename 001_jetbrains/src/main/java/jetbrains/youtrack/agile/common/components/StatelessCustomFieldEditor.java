/*
 * Chooses and builds the template for one custom field of one issue. Subclasses supply the
 * editable template and the list of field types they handle, while the read-only template is
 * shared. getTemplate resolves the field's wrapper for the issue's container and picks the edit or
 * read-only template according to write access. StatelessFieldsManager calls isApplicable and
 * isOverride to pick a single editor for each field.
 */
package jetbrains.youtrack.agile.common.components;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.List;
import java.util.Map;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistent.IssueContainerExtension;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.plugins.CustomFieldWrapper;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.Nullable;

public abstract class StatelessCustomFieldEditor<T extends CustomFieldWrapper> {
  /**
   * Field types this editor handles; it is set through setTypeList and read by isApplicable.
   */
  private List<CustomFieldType> myTypeList;

  @Nullable
  public NameComponentTemplate getTemplate(Entity issue, Entity field, @Nullable Map<String, Object> params) {
    ProjectCustomFieldImpl pcf = (ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField");
    T wrapper = (T) pcf.getWrapper(IssueContainerExtension.getContainer(issue), field);

    // Write access decides the template: getEditTemplate is used when the field is writable,
    // getReadOnlyTemplate otherwise.
    return wrapper.isWriteAccessible() ? getEditTemplate(wrapper, params) : getReadOnlyTemplate(wrapper, params);
  }

  protected NameComponentTemplate getReadOnlyTemplate(T wrapper, @Nullable Map<String, Object> params) {
    // cssClass comes from the "class" entry of params. A non-String value makes the cast throw
    // ClassCastException, while null params or a missing key yield null, which the read-only
    // template renders as empty.
    return ReadOnlyComponentTemplate.build(ReadOnlyComponentTemplate.ReadOnlyComponentBuilder.create()
            .color(wrapper.getCssClass())
            .title(wrapper.getFieldNamePresentation())
            .cssClass((String) getParamClass(params))
            .name(wrapper.getPresentation()));
  }

  protected abstract NameComponentTemplate getEditTemplate(T wrapper, @Nullable Map<String, Object> params);

  public boolean isApplicable(Entity field) {
    // Applies when the type of the field's "prototype" association appears in the type list.
    return ListSequence.fromList(getTypeList()).contains(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(field, "prototype"), "AbstractCustomFieldPrototype")).getType(AssociationSemantics.getToOne(field, "prototype")));
  }

  public boolean isOverride() {
    // Subclasses return true to win over other applicable editors in
    // StatelessFieldsManager.getEditor.
    return false;
  }

  public List<CustomFieldType> getTypeList() {
    return myTypeList;
  }

  public void setTypeList(List<CustomFieldType> value) {
    myTypeList = value;
  }

  /**
   * Returns null when params is null, so callers can leave the optional params map out.
   */
  private static Object getParamClass(Map<String, Object> params) {
    if (null != params) {
      return params.get("class");
    }
    return null;
  }

}
