/*
 * Renders the settings step of the custom field prototype master as HTML. It builds a panel with
 * three checkbox, label and description groups: auto-attached, visible and private. Each checkbox
 * is registered as a bound value read from the `info` template parameter, and its populator writes
 * the posted value back into that same prototype info. `onEnter` hands `submit` to the
 * `callContainer` parameter as the step's submit callback. Both parameters must be present with
 * these types before entering or rendering.
 */
package jetbrains.charisma.customfields.ui.prototypeMaster;

import java.util.Map;

import jetbrains.charisma.customfields.ui.commonMaster.MasterCallContainer;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class FieldSettingsStep_HtmlTemplateComponent extends TemplateComponent {

  public FieldSettingsStep_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public FieldSettingsStep_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public FieldSettingsStep_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public FieldSettingsStep_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without an explicit name, the template name is fixed to `FieldSettingsStep`, and the component
   * has neither an action controller nor a parent.
   */
  public FieldSettingsStep_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "FieldSettingsStep", templateParameters);
  }

  public FieldSettingsStep_HtmlTemplateComponent() {
    super(null, null, "FieldSettingsStep");
  }

  /**
   * The callback ignores the `forward` flag, so moving forward and moving back both run `submit`.
   */
  protected void onEnter() {
    ((MasterCallContainer) getTemplateParameters().get("callContainer")).setDoSubmit(new _FunctionTypes._return_P1_E0<Boolean, Boolean>() {
      public Boolean invoke(Boolean forward) {
        return FieldSettingsStep_HtmlTemplateComponent.this.submit();
      }
    });
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id falls back to this component's labeled input name for `fss` when no `id`
    // parameter is supplied. It is also registered as the element to refresh.
    String id = ParameterUtil.<String>getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fss"));
    setRefreshElementId(id);
    // When this returns true, rendering stops and none of the panel markup below is appended.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    // Outer panel: it carries the `fss` reference path in `cn`, the template parameter attributes
    // and the checked, HTML-escaped id.
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("fss"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.<String>html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fss"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    // Each `increaseIndent` here is matched by a `decreaseIndent` near the end, so the closing
    // tags line up with their openers.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // First group: the auto-attached checkbox, its label and its description.
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    {
      builderContext.append("<input");
      builderContext.append(" name=\"");
      // The posted parameter name for `isAutoAttached` is HTML-escaped before it becomes the name
      // attribute.
      builderContext.append(HtmlStringUtil.<String>html(ParameterUtil.<String>getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isAutoAttached"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("isAutoAttached"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.<String>html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isAutoAttached"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"checkbox\"");
      // The initial value comes from the defaults info's auto-attached flag. The registered value,
      // merged with any posted `isAutoAttached` parameter, decides through `InputUtil.toBoolean`
      // whether `checked` is emitted.
      if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((CustomFieldPrototypeMasterInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("info")).getPrototypeInfo().getDefaultsInfo().getAutoAttached(), new ValuePopulator() {
        @SuppressWarnings("unchecked")
        public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
          // The raw `BoundValue` is narrowed to `Boolean`; the annotation above covers this
          // unchecked assignment.
          BoundValue<Boolean> __bv = _bv;
          ((CustomFieldPrototypeMasterInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("info")).getPrototypeInfo().getDefaultsInfo().setAutoAttached((Boolean) __bv.getParameterValue(boolean.class));
        }
      }), ParameterUtil.<String>getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isAutoAttached"), true), false))) {
        builderContext.append(" checked=\"checked\"");
      }
      builderContext.append("/>");
    }
    builderContext.appendNewLine();
    builderContext.appendIndent();
    {
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("isAutoAttachedLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.<String>html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isAutoAttachedLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      // The `for` attribute uses the checkbox's own default id, so clicking the label toggles the
      // auto-attached checkbox.
      builderContext.append(ParameterUtil.<String>getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isAutoAttached")));
      builderContext.append("\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("FieldSettingsStep.Auto-attached", builderContext);
      builderContext.append("</label>");
    }
    builderContext.appendNewLine();
    builderContext.appendIndent();
    {
      builderContext.append("<div class=\"jt-fieldset-descr\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("FieldSettingsStep.The_field_will_be_attached_to_any_new_project", builderContext);
      builderContext.append("</div>");
    }
    builderContext.appendNewLine();
    // Closes the first group; the indent drops back to the level of the group's opening `div`.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Second group: visibility. It has the same layout as the first, but is bound to the prototype
    // info itself rather than its defaults.
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    {
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.<String>html(ParameterUtil.<String>getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isVisible"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("isVisible"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.<String>html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isVisible"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"checkbox\"");
      // The checked state is seeded from the prototype info's visibility; the populator passes the
      // posted value to `setVisibility` as a boxed `Boolean`.
      if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((CustomFieldPrototypeMasterInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("info")).getPrototypeInfo().getVisibility(), new ValuePopulator() {
        @SuppressWarnings("unchecked")
        public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
          BoundValue<Boolean> __bv = _bv;
          ((CustomFieldPrototypeMasterInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("info")).getPrototypeInfo().setVisibility((Boolean) __bv.getParameterValue(boolean.class));
        }
      }), ParameterUtil.<String>getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isVisible"), true), false))) {
        builderContext.append(" checked=\"checked\"");
      }
      builderContext.append("/>");
    }
    builderContext.appendNewLine();
    builderContext.appendIndent();
    {
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("isVisibleLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.<String>html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isVisibleLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      // Points at the `isVisible` checkbox's default id, keeping the label and its input linked.
      builderContext.append(ParameterUtil.<String>getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isVisible")));
      builderContext.append("\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("FieldSettingsStep.Visible", builderContext);
      builderContext.append("</label>");
    }
    builderContext.appendNewLine();
    builderContext.appendIndent();
    {
      builderContext.append("<div class=\"jt-fieldset-descr\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("FieldSettingsStep.The_field_is_shown_in_the_issues_list", builderContext);
      builderContext.append("</div>");
    }
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Third group: privacy, laid out like the two groups above.
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    {
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.<String>html(ParameterUtil.<String>getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isPrivate"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("isPrivate"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.<String>html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isPrivate"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"checkbox\"");
      // The checked state is seeded from `getPrivacy` on the prototype info, and the populator
      // below writes the posted value back.
      if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((CustomFieldPrototypeMasterInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("info")).getPrototypeInfo().getPrivacy(), new ValuePopulator() {
        @SuppressWarnings("unchecked")
        public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
          BoundValue<Boolean> __bv = _bv;
          ((CustomFieldPrototypeMasterInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("info")).getPrototypeInfo().setPrivacy(((Boolean) __bv.getParameterValue(boolean.class)).booleanValue());
        }
      }), ParameterUtil.<String>getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isPrivate"), true), false))) {
        builderContext.append(" checked=\"checked\"");
      }
      builderContext.append("/>");
    }
    builderContext.appendNewLine();
    builderContext.appendIndent();
    {
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("isPrivateLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.<String>html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isPrivateLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      // Links the label to the `isPrivate` checkbox through its default id.
      builderContext.append(ParameterUtil.<String>getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isPrivate")));
      builderContext.append("\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("FieldSettingsStep.Private", builderContext);
      builderContext.append("</label>");
    }
    builderContext.appendNewLine();
    builderContext.appendIndent();
    {
      builderContext.append("<div class=\"jt-fieldset-descr\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("FieldSettingsStep.The_field_is_only_available_for_users_with_specific_permissions", builderContext);
      builderContext.append("</div>");
    }
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // Closes the panel content `div` and then the outer panel. The two `decreaseIndent` calls undo
    // the two opening increases.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Always returns true, so this step never blocks the master's navigation.
   */
  public boolean submit() {
    return true;
  }
}
