/*
 * Renders a read-only field that shows the JBA login of the user passed in the "user" template
 * parameter. onEnter looks up the first JbaUserData entity linked to that user and keeps it in
 * data. renderTemplate then writes a div holding a label and a disabled text input whose value is
 * that login. Because data is set only in onEnter, rendering depends on onEnter having run first
 * for the same parameters.
 */
package jetbrains.youtrack.jba.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class JbaData_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Set in onEnter and read in renderTemplate; holds the first user data found for the current
   * user parameter.
   */
  private Entity data;

  public JbaData_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refToParent, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, refToParent, templateParameters);
  }

  public JbaData_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refToParent) {
    super(null, parentTemplateComponent, refToParent);
  }

  public JbaData_HtmlTemplateComponent(TemplateActionController templateActionController, String refToParent, Map<String, Object> templateParameters) {
    super(templateActionController, null, refToParent, templateParameters);
  }

  public JbaData_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String refToParent, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, refToParent, templateParameters);
  }

  /**
   * Without a ref, "JbaData" is used as the ref name.
   */
  public JbaData_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "JbaData", templateParameters);
  }

  public JbaData_HtmlTemplateComponent() {
    super(null, null, "JbaData");
  }

  @Override
  protected void onEnter() {
    // Only the first matching entity is used, even if several are linked to the same user.
    data = QueryOperations.getFirst(QueryOperations.query(null, "JbaUserData", new LinkEqual("user", ((Entity)this.getTemplateParameters().get("user")))));
  }

  protected void renderTemplate(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-fieldset-pair jt-fs-pair-top\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    // The cn attribute carries this element's ref path within the template tree.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("jbaLoginLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id goes through checkId and is HTML-escaped before it is written.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jbaLoginLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // The for attribute names the id of the jbaLogin input, so the label belongs to that field.
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jbaLogin")));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.append("JetBrains Account Login");
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    // The field's post parameter name is HTML-escaped for the attribute.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jbaLogin"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("jbaLogin"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jbaLogin"))));
    builderContext.append("\"");
    // Browsers do not submit disabled inputs, so this field shows the login but does not send it
    // back.
    builderContext.append(" disabled=\"true\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\"");
    builderContext.append(" value=\"");
    // The login is registered as this input's value under its post parameter name, and the result
    // is HTML-escaped into the value attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<String>(((String)PrimitiveAssociationSemantics.get(data, "login", String.class, null))), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jbaLogin"), true), false)));
    builderContext.append("\"");
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
