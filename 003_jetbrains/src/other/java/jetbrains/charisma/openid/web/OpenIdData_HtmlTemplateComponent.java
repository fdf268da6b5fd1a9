/*
 * Renders a read-only view of one user's OpenID record as two label and input pairs: the provider
 * URL and the OpenID itself. On entry the component looks up the first "OpenIdUserData" entity
 * whose "user" link equals the "user" template parameter and keeps it as the template variable
 * "data", which every value in renderTemplate reads. Each input's text is registered as an input
 * value under the input's full labeled name, while doPopulateBindings is empty, so nothing is
 * copied back from a submitted form. The static factory reuses an earlier child of the same name
 * when one exists and always sets the given parameters.
 */
package jetbrains.charisma.openid.web;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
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

public class OpenIdData_HtmlTemplateComponent extends TemplateComponent {
  public OpenIdData_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public OpenIdData_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public OpenIdData_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public OpenIdData_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }


  public OpenIdData_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "OpenIdData", templateParameters);
  }

  public OpenIdData_HtmlTemplateComponent() {
    super(null, null, "OpenIdData");
  }

  /**
   * Assigns an InheritTransactionExecutor, where the FormRedirection component uses a per-request
   * one.
   */
  @Override
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  /**
   * Overridden with an empty body, so whatever the base class does before rendering is skipped
   * here.
   */
  @Override
  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  @Override
  protected void onEnter() {
    // The "user" parameter is cast to Entity, so a value of another type throws
    // ClassCastException; the query passes null as its first argument and keeps only the first
    // match.
    getTemplateVariables().put("data", QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "OpenIdUserData", new QueryTree.LinkEqual("user", (Entity) getTemplateParameters().get("user")))));
  }

  /**
   * Writes two blocks of the same shape: a div, an indented label whose for attribute names the id
   * of the input that follows, and the input; indent is raised after each opening div and lowered
   * before its close, so the level ends where it began.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    // The cn attribute carries this component's ref path for the label, and the template parameter
    // attributes follow it.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("opUrlLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id is the full labeled input name passed through checkId and then HTML-escaped.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("opUrlLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // Built from the "opUrl" input's full labeled name, the same name the input below uses for its
    // id, which links label and input.
    builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("opUrl")}));
    builderContext.append("\">");
    builderContext.append("OpenID provider");
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    // The name the browser submits under: the full labeled name as a parameter string,
    // HTML-escaped.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("opUrl"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("opUrl"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("opUrl"))));
    builderContext.append("\"");
    // Both inputs are marked readonly and only show data.
    builderContext.append(" readonly=\"true\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    // The value goes through data's to-one "opUrl" link to its "url" string, with null as the
    // default argument; registerInputValue records it under the input's parameter name with the
    // flag false, and the returned text is HTML-escaped.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<String>((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("data"), "opUrl"), "url", String.class, null)), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("opUrl")), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    // The second block repeats the first for "openId", except the value is read directly from data
    // rather than through a link.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("openIdLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("openIdLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("openId")}));
    builderContext.append("\">");
    builderContext.append("OpenID");
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("openId"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("openId"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("openId"))));
    builderContext.append("\"");
    builderContext.append(" readonly=\"true\"");
    builderContext.append(" title=\"");
    // The same openId string also fills the title attribute, which browsers show as a tooltip.
    builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("data"), "openId", String.class, null)));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    // Registered and escaped as in the first input, but under the "openId" input's name.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<String>((String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("data"), "openId", String.class, null)), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("openId")), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Empty: no submitted value is written back to the entity.
   */
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    // With a current component, an earlier child of the same name is reused and a new one is made
    // only when none exists; without one, a standalone component named "OpenIdData" is created.
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new OpenIdData_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new OpenIdData_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
