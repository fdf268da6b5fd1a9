/*
 * Renders the authentication settings admin page, reachable only by users who hold the application
 * admin permission. The page title comes from a localized message whose placeholder takes the
 * HTML-escaped application name. The body is one child component under the ref name
 * "JbaServerSettings", given the global server settings. Rendering and component-tree building
 * both look for a child built earlier under that ref name and reuse it with fresh parameters,
 * creating a new one only when none is found.
 */
package jetbrains.youtrack.jba.ui;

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
import jetbrains.youtrack.jba.persistent.JbaServerSettingsImpl;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class JbaAuthenticationSettings_RootHtmlTemplateComponent extends TemplateComponent {


  public JbaAuthenticationSettings_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refName, Map<String, Object> parameters) {
    super(null, parentTemplateComponent, refName, parameters);

  }

  public JbaAuthenticationSettings_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refName) {
    super(null, parentTemplateComponent, refName);

  }

  public JbaAuthenticationSettings_RootHtmlTemplateComponent(TemplateActionController actionController, String refName, Map<String, Object> parameters) {
    super(actionController, null, refName, parameters);

  }

  public JbaAuthenticationSettings_RootHtmlTemplateComponent(TemplateActionController actionController, TemplateComponent parentTemplateComponent, String refName, Map<String, Object> parameters) {
    super(actionController, parentTemplateComponent, refName, parameters);

  }

  /**
   * With no parent and no action controller, the fixed name "JbaAuthenticationSettings" is used as
   * the ref name.
   */
  public JbaAuthenticationSettings_RootHtmlTemplateComponent(Map<String, Object> parameters) {
    super(null, null, "JbaAuthenticationSettings", parameters);

  }

  public JbaAuthenticationSettings_RootHtmlTemplateComponent() {
    super(null, null, "JbaAuthenticationSettings");

  }


  @Override
  public void fillLayoutParameters(Map<String, Object> localParameters, TBuilderContext builderContext) {
    // The message key holds a {0} placeholder; the application name is HTML-escaped before it is
    // substituted, so markup in the name is not inserted into the title as-is.
    MapSequence.fromMap(localParameters).put("title", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("JbaAuthenticationSettings.JetBrains_Accounts_Authentication_Settings_|_{0}", builderContext, HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName())));
  }


  @Override
  public boolean doHasAccess(TBuilderContext builderContext) {


    // The current resident is resolved to its persistent User entity, and the same resident is
    // passed again as the context of the ADMIN_APP check.
    UserImpl user = (UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User");
    boolean hasAccess = user.hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident());
    return hasAccess;
  }


  @Override
  protected void renderTemplate(Map<String, Object> currentScope, TBuilderContext builderContext) {
    builderContext.appendIndent();



    // A new parameter map is built on each render, so the child gets only the current global
    // settings under the key "settings".
    final Map<String, Object> childParameters = new StringHashMap();
    childParameters.put("settings", JbaServerSettingsImpl.GLOBAL.get());

    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String currentTemplateComponentRefName = "JbaServerSettings";
      // A child built earlier under this ref name is reused and only has its parameters replaced,
      // which keeps its identity across rebuilds.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(currentTemplateComponentRefName);
      if (childTemplateComponent == null) {
        // create template component
        childTemplateComponent = new JbaServerSettings_HtmlTemplateComponent(currentTemplateComponent, currentTemplateComponentRefName, childParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childParameters);
      }
    } else {
      // create template component
      childTemplateComponent = new JbaServerSettings_HtmlTemplateComponent(null, null, null, childParameters);
    }

    // The ref name is set on every path, so a newly created child and a reused child both end up
    // named "JbaServerSettings".
    childTemplateComponent.setRefName("JbaServerSettings");
    TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (parentTemplateComponent != null) {
      // The child is registered under its template name only when a parent exists; a standalone
      // child is built without being attached.
      parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // The child's output is appended between the indent written first and the newline written
    // last.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);

    builderContext.appendNewLine();
  }


  @Override
  protected void doBuildComponentTree(Map<String, Object> currentScope, TBuilderContext builderContext) {



    final Map<String, Object> childParameters = new StringHashMap();
    childParameters.put("settings", JbaServerSettingsImpl.GLOBAL.get());

    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String currentTemplateComponentRefName = "JbaServerSettings";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(currentTemplateComponentRefName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childParameters);
      } else {
        childTemplateComponent = new JbaServerSettings_HtmlTemplateComponent(currentTemplateComponent, currentTemplateComponentRefName, childParameters);
      }
      // Here registration happens inside the branch that found a current component, which mirrors
      // the null check used in renderTemplate.
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // The parameters-only constructor gives the child its default template name as its ref name.
      childTemplateComponent = new JbaServerSettings_HtmlTemplateComponent(childParameters);
    }

    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

  }

  @Override
  protected Map<String, Object> initTemplateParameters() {
    final TemplateActionController actionController = this.templateActionController;
    if (actionController != null) {
      // When an action controller is present, the root scope starts empty instead of inheriting
      // the superclass's initial parameters.
      Map<String, Object> rootScope = new StringHashMap();
      return rootScope;
    } else {

      return super.initTemplateParameters();
    }
  }

}
