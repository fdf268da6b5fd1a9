/*
 * Renders the body of the LDAP authentication settings page: it sets the page title, decides who
 * may open the page, and embeds one child component under the name LdapServerSettings.
 * fillLayoutParameters writes a localized title into the layout's parameter map. doHasAccess
 * combines an admin permission check with the availability of the shared ldapServerSettings
 * entity. renderTemplate and doBuildComponentTree both reuse a child left over from an earlier
 * build when the builder context has one, otherwise they create it. They then hand it to the
 * framework, to render or to build the component tree, and both give the child an empty parameter
 * map.
 */
package jetbrains.charisma.ldap.ui;

import java.util.Map;

import jetbrains.charisma.ldap.persistence.LdapServerSettingsImpl;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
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

public class LdapAuthenticationSettings_RootHtmlTemplateComponent extends TemplateComponent {

  public LdapAuthenticationSettings_RootHtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public LdapAuthenticationSettings_RootHtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public LdapAuthenticationSettings_RootHtmlTemplateComponent(final TemplateActionController templateActionController, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public LdapAuthenticationSettings_RootHtmlTemplateComponent(final TemplateActionController templateActionController, final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The standalone constructors, which have no controller and no parent, use the fixed template
   * name LdapAuthenticationSettings, the same name the controller's Action passes in.
   */
  public LdapAuthenticationSettings_RootHtmlTemplateComponent(final Map<String, Object> templateParameters) {
    super(null, null, "LdapAuthenticationSettings", templateParameters);
  }

  public LdapAuthenticationSettings_RootHtmlTemplateComponent() {
    super(null, null, "LdapAuthenticationSettings");
  }

  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // The application name is HTML-escaped before it goes into the localized title, and the
    // builder context is passed first in the message arguments.
    MapSequence.fromMap(templateParameters).put("title", ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("LdapAuthenticationSettings.LDAP_Authentication_Settings_|_{YouTrack}", new Object[]{builderContext, HtmlStringUtil.html(((CentralManager)ServiceLocator.getBean("centralManager")).getApplicationName())}));
  }

  public boolean doHasAccess(TBuilderContext builderContext) {
    // Both checks use the current resident user. Because of the short-circuit &&, the LDAP
    // settings entity is looked up only when the user holds ADMIN_APP. The settings bean is
    // fetched twice: once to find its persistent class and once as the argument to available.
    return ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident()) && ((LdapServerSettingsImpl)DnqUtils.getPersistentClassInstance(((Entity)ServiceLocator.getBean("ldapServerSettings")), "LdapServerSettings")).available(((Entity)ServiceLocator.getBean("ldapServerSettings")));
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The indent before and the newline after the child put the embedded settings block on its own
    // line.
    builderContext.appendIndent();
    {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();

      TemplateComponent childTemplateComponent;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      // With a current component, a child left from the previous build under the same name is
      // reused and given a fresh, empty parameter map, so it keeps its component state. A new
      // child is created only when no earlier one exists.
      if (currentTemplateComponent != null) {


        String childTemplateName = "LdapServerSettings";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new LdapServerSettings_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // Without a current component, the child is built detached, with no controller, parent or
        // name.
        childTemplateComponent = new LdapServerSettings_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      // The ref name is set in both branches, including on a reused child.
      childTemplateComponent.setRefName("LdapServerSettings");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      // Registration is skipped when there is no current component, so a detached child is
      // rendered but not kept for the next build.
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    builderContext.appendNewLine();
  }

  /**
   * Builds the same child structure as renderTemplate without writing output. Unlike
   * renderTemplate, it uses the parameters-only constructor when there is no current component,
   * and it sets no ref name.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();

    TemplateComponent childTemplateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      String childTemplateName = "LdapServerSettings";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new LdapServerSettings_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new LdapServerSettings_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }

  @Override
  protected Map<String, Object> initTemplateParameters() {
    // When an action controller created this component, it starts from a new empty map instead of
    // the inherited parameters; otherwise the superclass supplies them.
    final TemplateActionController templateActionController = this.templateActionController;
    if (templateActionController != null) {
      final Map<String, Object> templateParameters = new StringHashMap<Object>();

      return templateParameters;
    } else {
      return super.initTemplateParameters();
    }

  }

}
