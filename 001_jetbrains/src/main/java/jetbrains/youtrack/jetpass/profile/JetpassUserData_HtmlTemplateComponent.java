/*
 * Renders a JetPass user block as HTML: a bold heading, then the linked JetPass login, either as a
 * link to the JetPass profile page or as plain escaped text. onEnter must run before
 * renderTemplate, because it fills the data field from the "user" template parameter that
 * rendering reads. The constructors only route the action controller, parent, name and parameters
 * to TemplateComponent, and the forms without a name use JetpassUserData.
 */
package jetbrains.youtrack.jetpass.profile;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.jetpass.login.AuthClientWrapper;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class JetpassUserData_HtmlTemplateComponent extends TemplateComponent {
  /**
   * JetpassUserData entity for the user given in the "user" parameter, set by onEnter; it is null
   * if that user has no record.
   */
  private Entity data;
  /**
   * Profile URL kept between the null test and its use in the href.
   */
  private String userProfileLocalVariable;

  public JetpassUserData_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public JetpassUserData_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public JetpassUserData_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public JetpassUserData_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public JetpassUserData_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "JetpassUserData", templateParameters);
  }

  public JetpassUserData_HtmlTemplateComponent() {
    super(null, null, "JetpassUserData");
  }

  protected void onEnter() {
    // The "user" parameter is cast to Entity, so any other type stored there fails the cast.
    data = JetpassUserDataImpl.get((Entity) getTemplateParameters().get("user"));
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {

    builderContext.appendIndent();
    builderContext.append("<strong>JetPass User</strong>");
    builderContext.appendNewLine();
    // Assigning inside the condition keeps the URL for the href; a null URL from the auth client
    // falls through to the plain-text branch.
    if ((userProfileLocalVariable = ((AuthClientWrapper) ServiceLocator.getBean("jetpassAuthClient")).getUserProfileURL(PrimitiveAssociationSemantics.get(data, "jetpassId", String.class, null))) != null) {

      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" href=\"");
      // Escaping the URL and the login keeps quotes and angle brackets in them from breaking the
      // markup.
      builderContext.append(HtmlStringUtil.html(userProfileLocalVariable));
      builderContext.append("\">");
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(data, "login", String.class, null)));
      builderContext.append("</a>");
      builderContext.appendNewLine();
    } else {

      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(data, "login", String.class, null)));
    }
  }
}
