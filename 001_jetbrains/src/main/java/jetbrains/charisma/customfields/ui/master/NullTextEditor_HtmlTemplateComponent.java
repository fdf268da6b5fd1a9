/*
 * Writes a label, a text input for the text shown in an empty field, and a localized hint below
 * them, all inside one jt-fieldset-pair div. The label and the input are linked through ids
 * derived from the nullValueText labeled input name. The input starts with the initialValue
 * parameter, and its posted value is found by the input's name. Label and hint texts come from
 * localizer keys, so changing what they say means changing the message bundle, not this code.
 */
package jetbrains.charisma.customfields.ui.master;

import java.util.Map;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Renders the input for the text shown in an empty field, filled with the "initialValue"
 * parameter. The wizard step reads the posted text from the "nullValueText" input itself.
 */
public class NullTextEditor_HtmlTemplateComponent extends TemplateComponent {
  public NullTextEditor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public NullTextEditor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public NullTextEditor_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public NullTextEditor_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Constructors without a template name register the component as NullTextEditor. The others
   * differ only in whether they pass an action controller, a parent component, or both.
   */
  public NullTextEditor_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "NullTextEditor", templateParameters);
  }

  public NullTextEditor_HtmlTemplateComponent() {
    super(null, null, "NullTextEditor");
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    // The wrapper div has no id and no ref path, so only the label and the input can be addressed
    // from outside.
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
    // The label gets its own id from the nullValueTextLabel name, so it does not clash with the
    // input's id.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nullValueTextLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // for must name the input's id. Both are taken from the id parameter with the nullValueText
    // labeled name as the fallback, so they match when no other id is given.
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nullValueText")));
    builderContext.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("NullTextEditor.Empty_field_text", builderContext);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    // The name is what the posted form value is keyed by. Renaming nullValueText here breaks
    // reading the text on submit unless the reader changes too.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nullValueText"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("nullValueText"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // This id must stay in step with the label's for attribute above, or clicking the label no
    // longer focuses the input.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nullValueText"))));
    builderContext.append("\"");
    // jt-input and jt-fieldset-descr are the styling hooks for the input and the hint.
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    // The text is HTML-escaped because it lands inside an attribute.
    builderContext.append(HtmlStringUtil.html((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("initialValue")));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("NullTextEditor.Text_to_show_in_the_empty_field", builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // Restores the indent raised after the opening div, so later output is not shifted.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
