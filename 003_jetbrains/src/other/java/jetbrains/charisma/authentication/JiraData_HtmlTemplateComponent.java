/*
 * Renders a read-only "JIRA login" form row for the user passed in the "user" template parameter.
 * onEnter looks up the first JiraUserData linked to that user and stores it as the "data" template
 * variable. renderTemplate then reads that variable to fill a disabled text input. The label's for
 * attribute and the input's name and id all come from the same labeled input name "jiraLogin",
 * which keeps the label and field paired. getTemplateComponent either reuses an earlier child
 * component of the same name under the current parent or builds a new component.
 */
package jetbrains.charisma.authentication;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class JiraData_HtmlTemplateComponent extends TemplateComponent {


  /**
   * Child component under a parent, with explicit parameters and no action controller.
   */
  public JiraData_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }


  /**
   * Child component without parameters. getTemplateComponent uses this form and sets the
   * parameters afterwards.
   */
  public JiraData_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Top-level component driven by an action controller, with no parent.
   */
  public JiraData_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }


  public JiraData_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone component with the fixed template name "JiraData" and the given parameters.
   */
  public JiraData_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "JiraData", templateParameters);
  }

  public JiraData_HtmlTemplateComponent() {
    super(null, null, "JiraData");
  }

  @Override
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }


  /**
   * No preparation is needed before rendering, because the data lookup already happens in onEnter.
   */
  @Override
  protected void doBeforeRender(TBuilderContext builderContext) {
  }


  @Override
  protected void onEnter() {
    // Must run before renderTemplate, which reads "data" from these variables. A "user" parameter
    // that is not an Entity makes the cast throw ClassCastException.
    getTemplateVariables().put("data", QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "JiraUserData", new QueryTree.LinkEqual("user", (Entity) getTemplateParameters().get("user")))));

  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    // Outer wrapper of the row. The indent is raised after it and lowered before the closing div,
    // so the label and input lines sit one level deeper.
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    // Each element's cn attribute carries the getRefPath value for its element name, here
    // "jiraLoginLabel".
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("jiraLoginLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The label id is the full labeled name for "jiraLoginLabel", passed through checkId and then
    // HTML-escaped.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jiraLoginLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // Points at the full labeled name for "jiraLogin", the same value used for the input's id
    // below, so the label is bound to that field.
    builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jiraLogin")}));
    builderContext.append("\">JIRA login</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    // The input name is the parameter string of the "jiraLogin" labeled name, the same key later
    // used to register the value.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jiraLogin"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("jiraLogin"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jiraLogin"))));
    builderContext.append("\"");
    // The field is disabled, so the JIRA login is shown but cannot be edited.
    builderContext.append(" disabled=\"true\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    // Reads the login from the "data" entity set in onEnter, registers it as this input's value
    // under the same parameter name as the name attribute, and writes the escaped result into the
    // value attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<>((String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("data"), "login", String.class, null)), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jiraLogin")), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }


  /**
   * Binds nothing back from submitted parameters, because the only input is display-only.
   */
  @Override
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {

  }


  /**
   * Inside a parent render, reuses the parent's earlier child with this template name if one
   * exists, and otherwise creates a new child. With no current component it creates a standalone
   * component. In every case the parameters are replaced by the given map.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new JiraData_HtmlTemplateComponent((TemplateComponent) currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new JiraData_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }


}
