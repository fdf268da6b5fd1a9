/*
 * Renders an HTML editor for the text shown in an empty custom field, and binds the posted value
 * back into the "defaultsInfo" template parameter. The six constructors only choose which of
 * action controller, parent component, template name and parameters reach the superclass.
 * renderTemplate emits an outer div, a label, a text input and a description, in that order. The
 * input's current value comes from ModifiableDefaultsInfo.getEmptyFieldText, and a ValuePopulator
 * writes submitted text back through setEmptyFieldText. The "defaultsInfo" parameter must be
 * present and of type ModifiableDefaultsInfo, or rendering fails with a NullPointerException or
 * ClassCastException.
 */
package jetbrains.charisma.customfields.complex.common;

import java.util.Map;

import jetbrains.charisma.customfields.ui.prototypeMaster.ModifiableDefaultsInfo;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class DefaultNullTextEditor_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Passes null as the action controller, so the component works under the given parent.
   */
  public DefaultNullTextEditor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public DefaultNullTextEditor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, final String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Passes null as the parent component, so the component is attached directly to the given action
   * controller.
   */
  public DefaultNullTextEditor_HtmlTemplateComponent(TemplateActionController templateActionController, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public DefaultNullTextEditor_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Constructors without a template name always use "DefaultNullTextEditor", with no controller
   * and no parent.
   */
  public DefaultNullTextEditor_HtmlTemplateComponent(final Map<String, Object> templateParameters) {
    super(null, null, "DefaultNullTextEditor", templateParameters);
  }

  public DefaultNullTextEditor_HtmlTemplateComponent() {
    super(null, null, "DefaultNullTextEditor");
  }

  @SuppressWarnings("unchecked")
  protected void renderTemplate(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The "id" parameter is resolved with the full labeled input name of "dnte" passed as the
    // second argument; the result becomes the refresh target.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("dnte"));
    // The refresh element id is set before the hidden check, so it is recorded even when nothing
    // else is rendered.
    this.setRefreshElementId(id);
    // When tryRenderHidden reports true, none of the markup below is produced.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("dnte"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("dnte"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    // Each increaseIndent here is matched by a decreaseIndent before the matching closing div, so
    // the surrounding indentation is left as it was.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("nullValueTextLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nullValueTextLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // The label's for attribute is resolved from the same "nullValueText" input name that the
    // input's id is checked against below, so the label is tied to the input.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nullValueText"))));
    builderContext.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("DefaultNullTextEditor.Empty_field_text", builderContext);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    // The name is derived from the labeled input name of "nullValueText", the same key used later
    // to read the posted value.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nullValueText"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("nullValueText"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nullValueText"))));
    builderContext.append("\"");
    // The input is disabled unless defaultsInfo allows the field to be empty; otherwise it keeps
    // the jt-input class and stays editable.
    if (!(((ModifiableDefaultsInfo) ((ModifiableDefaultsInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("defaultsInfo"))).getCanBeEmpty())) {
      builderContext.append(" disabled=\"true\"");
    }
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    // registerInputValue gets the current empty-field text, a populator for writing back, and the
    // posted value for "nullValueText"; its result is HTML-escaped into the value attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.<String>create(((ModifiableDefaultsInfo) ((ModifiableDefaultsInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("defaultsInfo"))).getEmptyFieldText(), new ValuePopulator() {
      // This builderContext parameter shadows the outer one, so defaultsInfo is looked up on
      // whichever component is current when the populator runs.
      public void populate(BoundValue value, ITemplateComponentProvider builderContext) {
        BoundValue<String> typedValue = value;
        ((ModifiableDefaultsInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("defaultsInfo")).setEmptyFieldText(typedValue.<String>getParameterValue(String.class));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nullValueText"), true), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("DefaultNullTextEditor.Text_to_show_in_the_empty_field", builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
