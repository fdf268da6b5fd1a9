/*
 * Renders the body of the OpenID integration settings page: a titled panel that wraps one nested
 * OpenIdSettings child component. fillLayoutParameters gives the layout a localized page title.
 * doHasAccess lets the page through only for users with ADMIN_APP. renderTemplate writes the HTML
 * and builds the child in place, while doBuildComponentTree builds the same child without writing
 * markup. When the builder context still holds the previous child of that name, both methods reuse
 * it with fresh parameters; otherwise they create a new one.
 */
package jetbrains.charisma.openid.web;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class OpenIdIntegrationSettings_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Components made with a parent have no action controller, so initTemplateParameters below
   * defers to the base class for them.
   */
  public OpenIdIntegrationSettings_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public OpenIdIntegrationSettings_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Used by the page's action controller with a null parent; the controller makes this component
   * the layout's nested component rather than a child.
   */
  public OpenIdIntegrationSettings_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public OpenIdIntegrationSettings_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public OpenIdIntegrationSettings_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "OpenIdIntegrationSettings", templateParameters);
  }

  /**
   * The no-argument form used by the factory, with the fixed template name
   * "OpenIdIntegrationSettings" and neither controller nor parent.
   */
  public OpenIdIntegrationSettings_RootHtmlTemplateComponent() {
    super(null, null, "OpenIdIntegrationSettings");
  }

  /**
   * Writes only the "title" entry into the shared map. The application name is passed through
   * HtmlStringUtil.html before it fills the {0} placeholder of the localized message.
   */
  public void fillLayoutParameters(final Map<String, Object> templateParameters, final TBuilderContext builderContext) {
    MapSequence.fromMap(templateParameters).put("title", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("OpenIdIntegrationSettings.OpenID_Integration_Settings_|_{0}", builderContext, HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName())));
  }

  /**
   * Looks up the current resident as a persistent User and checks ADMIN_APP, passing the same
   * resident as the second argument. When this returns false, the controller saves the requested
   * URL and builds no page.
   */
  public boolean doHasAccess(final TBuilderContext builderContext) {
    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident());
  }

  /**
   * Produces an outer jt-panel div holding a title div and a jt-bl-north div. The child's output
   * is written inside the jt-bl-north div. Indentation rises once after the outer tag opens and
   * drops just before it closes.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("OpenIdIntegrationSettings.OpenID_Integration", builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-north\">");
    {
      // The child always receives a new, empty parameter map, including when an old child instance
      // is reused.
      java.util.Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      String refName = "OpenIdSettings";
      TemplateComponent childTemplateComponent = null;
      TemplateComponent currentComponent = builderContext.getCurrentTemplateComponent();
      if (currentComponent != null) {
        String childTemplateName = "OpenIdSettings";
        // Reusing the old child of the same name keeps that instance across re-renders; only its
        // parameters are replaced.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new OpenIdSettings_HtmlTemplateComponent(currentComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // With no current component, the child is built on its own, with no controller, parent or
        // name.
        childTemplateComponent = new OpenIdSettings_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName(refName);
      TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
      if (parentComponent != null) {
        // Registering the child under its template name lets getOldChildTemplateComponent find it
        // on the next render.
        parentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // Must run after the jt-bl-north div opens and before it closes, so the child's markup lands
      // inside it.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Mirrors the child handling in renderTemplate but emits no markup and sets no refName. The
   * standalone fallback uses the map-only constructor.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    java.util.Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    TemplateComponent childTemplateComponent = null;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      String childTemplateName = "OpenIdSettings";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new OpenIdSettings_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new OpenIdSettings_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }

  @Override
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = templateActionController;

    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap<Object>();
      return rootMap;
    } else {
      return super.initTemplateParameters();
    }

  }
}
