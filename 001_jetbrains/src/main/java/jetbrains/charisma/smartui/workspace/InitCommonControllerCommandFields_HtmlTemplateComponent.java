/*
 * Renders two hidden inputs, command and commandComment, for the current template component, each
 * with the same fixed order of attributes. For each input, one parameter name is computed through
 * getFullLabeledInputName and ParameterUtil.getParameterStringWithPost. That name is reused for
 * the name attribute, the checked id and the registered input value, so the posted field maps back
 * to the value this component registered. The constructors only choose which of action controller,
 * parent and template name are passed on to TemplateComponent.
 */
package jetbrains.charisma.smartui.workspace;

import java.util.Map;

import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Hidden command and comment fields of the page's common controller; the client fills them in and posts
 * them with a command applied to the selected issues.
 */
public class InitCommonControllerCommandFields_HtmlTemplateComponent extends TemplateComponent {

  public InitCommonControllerCommandFields_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public InitCommonControllerCommandFields_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public InitCommonControllerCommandFields_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public InitCommonControllerCommandFields_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Constructors without a template name use "InitCommonControllerCommandFields". This one keeps
   * the given parameter map, while the no-argument one passes no map at all.
   */
  public InitCommonControllerCommandFields_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "InitCommonControllerCommandFields", templateParameters);
  }

  public InitCommonControllerCommandFields_HtmlTemplateComponent() {
    super(null, null, "InitCommonControllerCommandFields");
  }

  /**
   * Both inputs are written the same way and differ only in their field label, so a third field
   * would repeat one block with its own label. Every builder call appends in sequence, so moving a
   * call moves its attribute within the tag.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    // The name is HTML-escaped because it sits inside a double-quoted attribute.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("command"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("command"));
    builderContext.append("\"");
    // Whatever HtmlComponentUtil.addTemplateParamAttributes appends lands inside the open tag,
    // between cn and id.
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId receives the attribute name and the same labeled input name, and its result becomes
    // the id.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("command"))));
    builderContext.append("\"");
    builderContext.append(" type=\"hidden\" value=\"");
    // The value starts as an empty InputValue, registered with the component under the posted
    // parameter name that the name attribute also uses. The returned string, escaped, is what the
    // hidden field carries.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<String>(""), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("command"), true), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commandComment"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commandComment"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commandComment"))));
    builderContext.append("\"");
    builderContext.append(" type=\"hidden\" value=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<String>(""), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commandComment"), true), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
  }
}
