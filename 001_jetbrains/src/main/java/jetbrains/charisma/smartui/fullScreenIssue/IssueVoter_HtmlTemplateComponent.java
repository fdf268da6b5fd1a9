/*
 * Renders one voter of an issue as the user's display name. The name is wrapped in a link to the
 * user's page when the user's profile is accessible for READ, and shown as plain escaped text
 * otherwise. onEnter puts false into "allowRegularUiUpdate" when that parameter is absent. True
 * selects a compact anchor styled as a sidebar dropdown item; false selects an indented div of
 * class "column-3-item" around the same link or text. The link's title is a localized message
 * built from the "issue" parameter's id, and its href points at the "User" template with the
 * user's login.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.user.UserProfileImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class IssueVoter_HtmlTemplateComponent extends TemplateComponent {

  public IssueVoter_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueVoter_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueVoter_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueVoter_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueVoter_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueVoter", templateParameters);
  }

  public IssueVoter_HtmlTemplateComponent() {
    super(null, null, "IssueVoter");
  }

  @Override
  protected void onEnter() {
    // A default is needed because renderTemplate unboxes this parameter as a Boolean. A value that
    // is missing when rendering starts would fail there.
    if (this.getTemplateParameters().get("allowRegularUiUpdate") == null) {
      this.getTemplateParameters().put("allowRegularUiUpdate", false);
    }
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {

    // The true branch writes no indentation or newlines, unlike the div layout in the else branch.
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
      // The READ check is made on the user's "profile" entity, which is fetched twice: once to get
      // its persistent class and once as the checked entity.
      if (((UserProfileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "profile"), "UserProfile")).isAccessible(Operation.READ, AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "profile"))) {
        builderContext.append("<a class=\"fsi__sidebar-dropdown__list__i\" title=\"");
        builderContext.append(((IssueVoter_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTitle());
        builderContext.append("\" href=\"");
        // The href comes from UrlUtil for the "User" template with a "userLogin" query parameter.
        // The login falls back to the literal "<no user>" when the property has no value, and the
        // value is converted by the "typeConvertManager" bean.
        builderContext.append(UrlUtil.getHtmlTemplateUri("User", "userLogin", new QueryParameter[]{new QueryParameter("userLogin", PrimitiveAssociationSemantics.<String>get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "login", String.class, "<no user>"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))}));
        builderContext.append("\">");
        // The display name comes from UserPresentation.name and is HTML-escaped, the same as the
        // plain-text branch below.
        builderContext.append(HtmlStringUtil.html(UserPresentation.name((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"))));
        builderContext.append("</a>");
      } else {
        builderContext.append(HtmlStringUtil.html(UserPresentation.name((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"))));
      }
    } else {
      builderContext.appendIndent();
      builderContext.append("<div class=\"column-3-item\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Same access check and link construction as the compact branch. Only the surrounding div
      // and the missing CSS class on the anchor differ.
      if (((UserProfileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "profile"), "UserProfile")).isAccessible(Operation.READ, AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "profile"))) {
        builderContext.append("<a title=\"");
        builderContext.append(((IssueVoter_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTitle());
        builderContext.append("\" href=\"");
        builderContext.append(UrlUtil.getHtmlTemplateUri("User", "userLogin", new QueryParameter[]{new QueryParameter("userLogin", PrimitiveAssociationSemantics.<String>get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "login", String.class, "<no user>"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))}));
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html(UserPresentation.name((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"))));
        builderContext.append("</a>");
      } else {
        builderContext.append(HtmlStringUtil.html(UserPresentation.name((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"))));
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
  }

  /**
   * Builds the link title through the "localizer" bean. The message key
   * "IssueVoter.Voted_for_{issue}" is filled with the id that IssueImpl gives for the "issue"
   * parameter.
   */
  private String getTitle() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueVoter.Voted_for_{issue}", new Object[]{((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("issue"), "Issue")).getId((Entity) getTemplateParameters().get("issue"))});
  }
}
