/*
 * Renders a read-only field that shows the LDAP login linked to a user. When the component is
 * entered, onEnter finds the first LdapUserData record whose user link equals the user template
 * parameter and keeps it in a field. renderTemplate then writes a label and a disabled text input
 * whose value is that record's login. The label's for attribute is built from the same ldapLogin
 * name as the input's id, which ties the label to the input.
 */
package jetbrains.charisma.ldap.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class LdapData_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Written by onEnter and read by renderTemplate, so onEnter has to run before rendering for the
   * login to appear.
   */
  private Entity data;

  public LdapData_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public LdapData_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public LdapData_HtmlTemplateComponent(final TemplateActionController templateActionController, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public LdapData_HtmlTemplateComponent(final TemplateActionController templateActionController, final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public LdapData_HtmlTemplateComponent(final Map<String, Object> templateParameters) {
    super(null, null, "LdapData", templateParameters);
  }

  public LdapData_HtmlTemplateComponent() {
    super(null, null, "LdapData");
  }

  @Override
  protected void onEnter() {
    // The user comes from the template parameter named user. If several records link to the same
    // user, only the first one found is used.
    data = QueryOperations.getFirst(QueryOperations.query(null, "LdapUserData", new LinkEqual("user", (Entity) getTemplateParameters().get("user"))));
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-left\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=");
    builderContext.append("\"");
    // The cn attribute holds this component's ref path for the label name and is written without
    // HTML escaping, unlike the id and for values.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("ldapLoginLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=");
    builderContext.append("\"");
    // The label's id comes from the full labeled name of ldapLoginLabel, passed through checkId
    // and then HTML-escaped.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ldapLoginLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=");
    builderContext.append("\"");
    // Built through ParameterUtil from ldapLogin, the name the input uses for its own id, so the
    // label points at the input.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ldapLogin"))));
    builderContext.append("\"");
    builderContext.append(">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("LdapData.LDAP_login", builderContext);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=");
    builderContext.append("\"");
    // The name attribute is the full labeled name of ldapLogin, formatted as a post parameter.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ldapLogin"))));
    builderContext.append("\"");
    builderContext.append(" cn=");
    builderContext.append("\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("ldapLogin"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=");
    builderContext.append("\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ldapLogin"))));
    builderContext.append("\"");
    // The input is rendered disabled, so the login is shown here but cannot be edited.
    builderContext.append(" disabled=");
    builderContext.append("\"");
    builderContext.append("true");
    builderContext.append("\"");
    builderContext.append(" class=");
    builderContext.append("\"");
    builderContext.append("jt-input");
    builderContext.append("\"");
    builderContext.append(" type=");
    builderContext.append("\"");
    builderContext.append("text");
    builderContext.append("\"");
    builderContext.append(" value=");
    builderContext.append("\"");
    // The login is read from the record found in onEnter, wrapped in an InputValue, and registered
    // under the ldapLogin post parameter with false as the last flag. The returned string is
    // HTML-escaped into the value attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(PrimitiveAssociationSemantics.get(data, "login", String.class, null)), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ldapLogin"), true), false)));
    builderContext.append("\"");
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
