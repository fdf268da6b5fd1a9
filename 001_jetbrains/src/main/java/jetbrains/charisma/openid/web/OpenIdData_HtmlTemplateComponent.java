/*
 * Renders a read-only view of a user's OpenID record as two label-and-input pairs: the provider
 * URL and the OpenID identifier. onEnter looks up the first OpenIdUserData entity whose "user"
 * link equals the "user" template parameter and keeps it in data. renderTemplate then reads data,
 * so it relies on onEnter having run first. Each input registers its value with the current
 * template component under a post parameter name, and both inputs are marked readonly.
 */
package jetbrains.charisma.openid.web;

public class OpenIdData_HtmlTemplateComponent extends jetbrains.mps.webr.runtime.templateComponent.TemplateComponent {

  /**
   * The OpenIdUserData entity loaded by onEnter and read throughout renderTemplate. Each onEnter
   * call replaces it.
   */
  private jetbrains.exodus.entitystore.Entity data;

  public OpenIdData_HtmlTemplateComponent(jetbrains.mps.webr.runtime.templateComponent.TemplateComponent parentTemplateComponent, java.lang.String templateName, final java.util.Map<java.lang.String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public OpenIdData_HtmlTemplateComponent(jetbrains.mps.webr.runtime.templateComponent.TemplateComponent parentTemplateComponent, java.lang.String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public OpenIdData_HtmlTemplateComponent(jetbrains.mps.webr.runtime.templateComponent.TemplateActionController templateActionController, java.lang.String templateName, final java.util.Map<java.lang.String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public OpenIdData_HtmlTemplateComponent(jetbrains.mps.webr.runtime.templateComponent.TemplateActionController templateActionController, jetbrains.mps.webr.runtime.templateComponent.TemplateComponent parentTemplateComponent, java.lang.String templateName, final java.util.Map<java.lang.String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public OpenIdData_HtmlTemplateComponent(final java.util.Map<java.lang.String, Object> templateParameters) {
    super(null, null, "OpenIdData", templateParameters);
  }

  public OpenIdData_HtmlTemplateComponent() {
    super(null, null, "OpenIdData");
  }

  /**
   * Only the first matching record is kept; any further records linked to the same user are
   * ignored.
   */
  protected void onEnter() {
    // loads the OpenID data linked to the "user" template parameter
    data = (jetbrains.exodus.entitystore.Entity) jetbrains.teamsys.dnq.runtime.queries.QueryOperations.getFirst(jetbrains.teamsys.dnq.runtime.queries.QueryOperations.query(null, "OpenIdUserData", (new jetbrains.exodus.query.LinkEqual("user", ((jetbrains.exodus.entitystore.Entity) getTemplateParameters().get("user"))))));
  }

  protected void renderTemplate(final java.util.Map<java.lang.String, Object> rootMap, final webr.framework.textBuilder.TBuilderContext builderContext) {
    builderContext.appendIndent();
    // First pair: the OpenID provider URL, read from the url property of the entity that data
    // links to through "opUrl".
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-left\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    // The cn attribute carries the component reference path for "opUrlLabel". HtmlComponentUtil
    // adds the template-parameter attributes right after it.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("opUrlLabel"));
    builderContext.append("\"");
    jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The label's own id comes from the full labeled name of "opUrlLabel", checked by the builder
    // and HTML-escaped.
    builderContext.append(webr.framework.function.HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("opUrlLabel")})));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // The for attribute is built from the full labeled name of "opUrl", the same name the input
    // below uses for its id. This is what links the label to its input.
    builderContext.append(jetbrains.mps.webr.runtime.util.ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("opUrl")}));
    builderContext.append("\">");
    ((jetbrains.mps.internationalization.runtime.Localizer) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("OpenIdData.OpenID_provider", builderContext);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    // The input's name is the post parameter string for "opUrl", HTML-escaped.
    builderContext.append(webr.framework.function.HtmlStringUtil.html(jetbrains.mps.webr.runtime.util.ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("opUrl"), new Object[]{})));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("opUrl"));
    builderContext.append("\"");
    jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("opUrl")})));
    builderContext.append("\"");
    // readonly keeps the field display-only, but a readonly input is still submitted with its
    // form.
    builderContext.append(" readonly=\"true\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    // The value follows data, then its to-one "opUrl" link, then that entity's "url" string with a
    // null default. registerInputValue records it under the "opUrl" post parameter name, and its
    // result is HTML-escaped into the value attribute.
    builderContext.append(webr.framework.function.HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new jetbrains.mps.webr.runtime.templateComponent.InputValue(com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics.get((jetbrains.exodus.entitystore.Entity) com.jetbrains.teamsys.dnq.association.AssociationSemantics.getToOne(data, "opUrl"), "url", String.class, null)), jetbrains.mps.webr.runtime.util.ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("opUrl"), true, new Object[]{}), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    // Closes the indent level opened for the first pair's contents before the closing div.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Second pair: the OpenID identifier itself, stored directly in data's "openId" property, with
    // the same label and input structure as the first pair.
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-left\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("openIdLabel"));
    builderContext.append("\"");
    jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("openIdLabel")})));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(jetbrains.mps.webr.runtime.util.ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("openId")}));
    builderContext.append("\">");
    ((jetbrains.mps.internationalization.runtime.Localizer) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("OpenIdData.OpenID", builderContext);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(jetbrains.mps.webr.runtime.util.ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("openId"), new Object[]{})));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("openId"));
    builderContext.append("\"");
    jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("openId")})));
    builderContext.append("\"");
    builderContext.append(" readonly=\"true\"");
    builderContext.append(" title=\"");
    // The title attribute repeats the openId value, HTML-escaped, so the full identifier also
    // shows as a tooltip.
    builderContext.append(webr.framework.function.HtmlStringUtil.html(com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics.get(data, "openId", String.class, null)));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    // As with the provider URL, the value is registered with the current component under its post
    // parameter name before it is escaped into the attribute.
    builderContext.append(webr.framework.function.HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new jetbrains.mps.webr.runtime.templateComponent.InputValue(com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics.get(data, "openId", String.class, null)), jetbrains.mps.webr.runtime.util.ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("openId"), true, new Object[]{}), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    // The indent returns to its level at entry, so rendering this component leaves the builder's
    // indentation unchanged.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

}
