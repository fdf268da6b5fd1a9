/*
 * Renders an admin settings page: a panel of fixed explanatory HTML about a single sign-on
 * integration and its setup steps, with a child component named "JetpassSettings" embedded in the
 * panel content. The template framework calls the overridden hooks. fillLayoutParameters supplies
 * the page title to the surrounding layout, and doHasAccess limits the page to users with
 * application-admin permission. doBuildComponentTree builds only the child's component tree, while
 * renderTemplate writes the markup and builds the child in place. Both reuse a child left in the
 * builder context from an earlier pass, so the child instance can carry over between rebuilds.
 */
package jetbrains.youtrack.jetpass.settings;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.YouTrackInit;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class Jetpass_RootHtmlTemplateComponent extends TemplateComponent {


  /**
   * Nested-use constructors pass no action controller; the parent component and template name come
   * from the caller.
   */
  public Jetpass_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {

    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Jetpass_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {

    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Used by the page's action controller, which passes itself and the layout component as parent.
   */
  public Jetpass_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Jetpass_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone constructors fix the template name to "Jetpass" and pass neither controller nor
   * parent.
   */
  public Jetpass_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Jetpass", templateParameters);
  }

  public Jetpass_RootHtmlTemplateComponent() {
    super(null, null, "Jetpass");
  }

  /**
   * Writes into the layout's parameter map: "title" becomes a fixed page label, then " | ", then
   * the application name read from the "centralManager" bean.
   */
  public void fillLayoutParameters(final Map<String, Object> templateParameters, TBuilderContext builderContext) {
    MapSequence.fromMap(templateParameters).put("title", "JetPass Integration Settings | " + ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName());
  }

  /**
   * Looks up the persistent "User" instance for the current resident and asks whether it holds
   * ADMIN_APP, passing the resident again as the context; any user without that permission gets
   * false.
   */
  public boolean doHasAccess(TBuilderContext builderContext) {
    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident());
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {

    // Each open tag below is followed by increaseIndent and its close by decreaseIndent, so the
    // pairs must stay balanced or later output, including the child's, is indented wrongly.
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">JetPass Integration</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"infoNote\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<p>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("JetPass allows you to have single sign-on in JetBrains web-based products.");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("If the integration is enabled, users can use their JetPass account credentials to access YouTrack.");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<br/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p>Essentially, JetPass integration comprises exporting and linking current user accounts and groups from YouTrack to JetPass:</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<ul>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<li>— each YouTrack users group is linked to a group of the same name in JetPass. If no such group found, a new group will be created in JetPass;</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<li>— for each YouTrack user account, a new JetPass account with the same login name and password is registered.</li>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<br/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<strong>To enable the integration,</strong>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("please proceed as follows:");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<ol>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<li>1. Specify your JetPass URL;</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<li>2. Register YouTrack instance as JetPass service;</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<li>3. Verify the registered service in JetPass. You will be auto-redirected to JetPass and you must have administrator permissions to verify the service.</li>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ol>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" href=\"");
    // The help base URL plus the page name is run through HtmlStringUtil.html before it goes
    // inside the double-quoted href.
    builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "Integration+with+JetPass"));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Read more ");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("&raquo;");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();
    // Closes the info-note block; the content div stays open so the child's markup lands inside
    // it.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

    // The child always receives an empty parameter map.
    Map<String, Object> childTemplateParameters = new StringHashMap();

    TemplateComponent childTemplateComponent = null;

    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      String childTemplateName = "JetpassSettings";

      // Reuses the child kept under this name from an earlier pass, replacing only its parameters;
      // a new child is made with the current component as parent only when none exists.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);

      if (childTemplateComponent != null) {

        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {

        childTemplateComponent = new JetpassSettings_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
    } else {

      // Without a current component there is no parent to attach to, so a standalone child is
      // created and given the empty parameters afterwards.
      childTemplateComponent = new JetpassSettings_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }

    // The ref name is set on both the reused and the new child, so either is reachable as
    // "JetpassSettings".
    childTemplateComponent.setRefName("JetpassSettings");

    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      // Registers the child under its template name so a later pass can find it again as the old
      // child.
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }

    // Must run before the two closing divs below so the child's output is nested inside the panel
    // content; indent is decreased afterwards to match the increases at the content and panel
    // openings.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

  }

  /**
   * Same reuse-or-create choice as in rendering, but nothing is written. Here the child is
   * registered inside the current-component branch, and a standalone child gets its parameters
   * through the constructor.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap();

    TemplateComponent childTemplateComponent = null;

    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      String childTemplateName = "JetpassSettings";

      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);

      if (childTemplateComponent != null) {

        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {

        childTemplateComponent = new JetpassSettings_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {

      childTemplateComponent = new JetpassSettings_HtmlTemplateComponent(childTemplateParameters);
    }

    // Recurses into the child so the whole tree exists before any rendering.
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

  }

  /**
   * When an action controller drives this component, it starts from a fresh empty map; otherwise
   * the base class supplies the parameters.
   */
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap();

      return rootMap;
    } else {
      return super.initTemplateParameters();
    }
  }

}
