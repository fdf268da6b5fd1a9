/*
 * Period custom-field editor that maps a simple field wrapper and an optional params map onto
 * either the inline period editor or the read-only period template. A null params map is treated
 * as if every key were absent, and the "class" key styles both views.
 */
package jetbrains.youtrack.agile.common.components;

import java.util.Map;

import jetbrains.charisma.customfields.simple.common.SimpleCustomFieldWrapper;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.jetbrains.annotations.Nullable;

public class PeriodFieldEditor extends StatelessCustomFieldEditor<SimpleCustomFieldWrapper> {
  @Override
  protected NameComponentTemplate getEditTemplate(SimpleCustomFieldWrapper customField, @Nullable Map<String, Object> params) {
    // A non-null "basic" param selects getPresentation; otherwise, null params included,
    // getFullPresentation is used. empty is true only when the field value is null. The onSaveSync
    // and class params must be Strings, or the casts throw ClassCastException.
    return PeriodEditorComponentTemplate.build(PeriodEditorComponentTemplate.PeriodEditorComponentBuilder.create()
        .title(customField.getFieldNamePresentation())
        .presentation(getBasicParam(params) != null ? customField.getPresentation() : customField.getFullPresentation())
        .value(customField.getString())
        .onSave((String) getOnSaveSyncParam(params))
        .emptyValueText(customField.getEmptyElementText())
        .cssClass((String) getClassParam(params))
        .example(getExample())
        .empty(customField.getValue() == null));
  }

  @Override
  protected NameComponentTemplate getReadOnlyTemplate(SimpleCustomFieldWrapper customField, @Nullable Map<String, Object> params) {
    // color takes the field's CSS class while the class param becomes cssClass, and the short
    // presentation is passed as name.
    return PeriodReadOnlyComponentTemplate.build(PeriodReadOnlyComponentTemplate.PeriodReadOnlyComponentBuilder.create()
        .color(customField.getCssClass())
        .title(customField.getFieldNamePresentation())
        .cssClass((String) getReadOnlyClassParam(params))
        .name(customField.getPresentation()));
  }

  /**
   * Builds a sample duration from fixed amounts and localized unit strings; with units w, d, h and
   * m it yields 2w1d4h45m.
   */
  private String getExample() {
    return "2" + ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("TimeTracking.w",new Object[0]) +
        "1" + ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("TimeTracking.d",new Object[0]) +
        "4" + ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("TimeTracking.h",new Object[0]) +
        "45" + ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("TimeTracking.m",new Object[0]);
  }

  /**
   * Each param getter returns null when params is null or lacks the key.
   */
  private static Object getBasicParam(Map<String, Object> params) {
    if (null != params) {
      return params.get("basic");
    }
    return null;
  }

  private static Object getOnSaveSyncParam(Map<String, Object> params) {
    if(null != params) {
      return params.get("onSaveSync");
    }
   return null;
  }

  private static Object getClassParam(Map<String, Object> params) {
    if(null != params) {
      return params.get("class");
    }
    return null;
  }

  /**
   * Reads the same "class" key as getClassParam, so the edit and read-only views get the same CSS
   * class.
   */
  private static Object getReadOnlyClassParam(Map<String, Object> params) {
    if(null != params) {
      return params.get("class");
    }
    return null;
  }
}
