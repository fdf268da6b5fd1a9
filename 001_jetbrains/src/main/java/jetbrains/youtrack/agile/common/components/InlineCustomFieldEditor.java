/*
 * Builds the inline editor component for a simple custom field. The wrapper supplies the title,
 * the shown value and the empty-value text, and the optional params map supplies the save hook and
 * the CSS class.
 */
package jetbrains.youtrack.agile.common.components;

import java.util.Map;

import jetbrains.charisma.customfields.simple.common.SimpleCustomFieldWrapper;

import org.jetbrains.annotations.Nullable;

public class InlineCustomFieldEditor extends StatelessCustomFieldEditor<SimpleCustomFieldWrapper> {

  @Override
  protected NameComponentTemplate getEditTemplate(final SimpleCustomFieldWrapper wrapper,
                                                  @Nullable final Map<String, Object> params) {
    return InlineEditorComponentTemplate.build(InlineEditorComponentTemplate.InlineEditorComponentBuilder.create()
      .title(wrapper.getFieldNamePresentation())
      .value(wrapper.getPresentation())
      .onSave((String) getOnSaveSyncParam(params))
      .emptyValueText(wrapper.getEmptyElementText())
      .cssClass((String) getClassParam(params)));
  }

  /**
   * Returns null when params is null or has no "onSaveSync" entry. A value that is not a String
   * makes the cast in getEditTemplate throw ClassCastException.
   */
  private static Object getOnSaveSyncParam(Map<String, Object> params) {
    if (null != params) {
      return params.get("onSaveSync");
    }
    return null;
  }

  /**
   * A null result leaves cssClass unset, so the component falls back to its default link class.
   */
  private static Object getClassParam(Map<String, Object> params) {
    if (null != params) {
      return params.get("class");
    }
    return null;
  }
}
