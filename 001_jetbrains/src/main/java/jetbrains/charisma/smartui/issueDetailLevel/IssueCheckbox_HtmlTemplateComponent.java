/*
 * Renders a selection checkbox for one issue, followed by a span used as its custom styling. The
 * input's name, id and checked state all come from the full labeled input name
 * "issueSelectionCheckbox" combined with the "issue" parameter. The p0 attribute carries the issue
 * converted to a string by the "typeConvertManager" bean.
 */
package jetbrains.charisma.smartui.issueDetailLevel;

import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class IssueCheckbox_HtmlTemplateComponent extends TemplateComponent {

  public IssueCheckbox_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueCheckbox_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueCheckbox_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueCheckbox_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueCheckbox_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueCheckbox", templateParameters);
  }

  public IssueCheckbox_HtmlTemplateComponent() {
    super(null, null, "IssueCheckbox");
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    {

      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      // The issue is passed as the only argument to getParameterStringWithPost. The checked test
      // below uses the same call, so the name and the registered value refer to the same parameter
      // string.
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueSelectionCheckbox"), false, new Object[]{((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))})));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issueSelectionCheckbox"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      // p0 holds the issue's string form from the type converter, HTML-escaped, so the markup
      // carries which issue this box selects.
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
      builderContext.append("\"");

      HtmlComponentUtil.addTemplateParamAttributes(builderContext);

      builderContext.append(" id=\"");
      // Unlike the plain ids in the sibling components, this checkId call also receives the issue
      // entity.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueSelectionCheckbox"), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
      builderContext.append("\"");


      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"checkbox\"");
      // Registers the input with a null value and false as the default. InputUtil.toBoolean turns
      // the result into the checked flag, and checked="checked" is written only when it yields
      // true.
      if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueSelectionCheckbox"), false, new Object[]{((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))}), false))) {
        builderContext.append(" checked=\"checked\"");
      }

      builderContext.append("/>");
      builderContext.appendNewLine();
    }

    {

      builderContext.appendIndent();
      // The inner span is empty and only carries the "jt-custom-checkbox" class for styling.
      builderContext.append("<span class=\"jt-custom-checkbox\"><span></span></span>");
      builderContext.appendNewLine();
    }

    {

      builderContext.appendIndent();
      // Appending an empty string leaves only the indent and the newline in the output.
      builderContext.append("");
      builderContext.appendNewLine();
    }
  }
}
