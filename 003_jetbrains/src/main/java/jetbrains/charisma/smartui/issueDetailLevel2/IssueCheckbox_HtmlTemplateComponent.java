/*
 * Renders one checkbox input that selects the "issue" entity held in this component's parameters.
 * The element id comes from the labeled input name "issueSelectionCheckbox" combined with the
 * issue. It becomes the refresh element id, and rendering stops early if tryRenderHidden handles
 * the element. Otherwise the input gets name, cn, p0, id and class attributes, and it is marked
 * checked when its registered value converts to true. getTemplateComponent reuses an earlier child
 * or creates a new instance.
 */
package jetbrains.charisma.smartui.issueDetailLevel2;

import jetbrains.exodus.entitystore.Entity;

import java.util.Map;

import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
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

  /**
   * Without a parent or controller, the template name falls back to "IssueCheckbox".
   */
  public IssueCheckbox_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueCheckbox", templateParameters);
  }

  public IssueCheckbox_HtmlTemplateComponent() {
    super(null, null, "IssueCheckbox");
  }

  /**
   * Unlike most of the overrides here, this one is public. It installs an executor that inherits
   * the caller's transaction.
   */
  @Override
  public void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The same name and issue pair is passed to the name, id and registered-value lookups below,
    // so all of them refer to a single per-issue input.
    String id = ParameterUtil.getParameterString("id", new Object[] {builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueSelectionCheckbox"), ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))});
    setRefreshElementId(id);
    // When tryRenderHidden returns true, the method returns at once and none of the input markup
    // below is written.
    if(tryRenderHidden(rootMap, builderContext, id)){
      return ;
    }
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    // The name is resolved with the issue as its argument, and false as the second argument. The
    // result is HTML-escaped.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.<String>getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueSelectionCheckbox"), false, new Object[] {((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))})));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issueSelectionCheckbox"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    // p0 holds the issue converted to text by the "typeConvertManager" bean, escaped for use in an
    // attribute value.
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueSelectionCheckbox"), ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // The input value is registered with a default of false. checked is added only when
    // InputUtil.toBoolean reports true, so an unregistered input renders unchecked.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.<String>getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueSelectionCheckbox"), false, new Object[] {((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))}), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
  }

  @Override
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {

  }

  /**
   * When a current component exists, an earlier child named templateName is reused, and a new
   * child is created only if none is found. With no current component, a standalone default-named
   * instance is made. In every case templateParameters are set on the result before it is
   * returned.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent result;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      result = builderContext.getOldChildTemplateComponent(templateName);
      if (result == null) {
        result = new IssueCheckbox_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      result = new IssueCheckbox_HtmlTemplateComponent();
    }
    result.setTemplateParameters(templateParameters);
    return result;
  }

}
