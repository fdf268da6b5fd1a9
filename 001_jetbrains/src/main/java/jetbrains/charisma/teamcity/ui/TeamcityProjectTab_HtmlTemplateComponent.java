/*
 * Renders a TeamCity project tab as nested HTML panels. If any TeamcityServer entity exists, the
 * tab embeds a TeamcityBuildTypeMappingList child, fed the TeamcityBuildConfMapping entities
 * linked to the project in template parameter "p". Otherwise it shows an info note: users with
 * ADMIN_APP get a link to the integration settings, and everyone else is told to contact an
 * administrator. renderTemplate writes the markup and builds the child inline.
 * doBuildComponentTree repeats the same server check, child name and parameters but emits no
 * markup.
 */
package jetbrains.charisma.teamcity.ui;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Template component named "TeamcityProjectTab" when no name is passed in; the overloads differ
 * only in whether an action controller or a parent component is supplied.
 */
public class TeamcityProjectTab_HtmlTemplateComponent extends TemplateComponent {
  public TeamcityProjectTab_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public TeamcityProjectTab_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public TeamcityProjectTab_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public TeamcityProjectTab_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * Parameters only; no controller and no parent, with the default template name.
   */
  public TeamcityProjectTab_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "TeamcityProjectTab", templateParameters);
  }
  
  public TeamcityProjectTab_HtmlTemplateComponent() {
    super(null, null, "TeamcityProjectTab");
  }
  
  /**
   * Every increaseIndent here is matched by a decreaseIndent before the matching closing tag, so
   * the indent level after the call equals the level before it.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The check counts servers system-wide, not per project, so a project with no mappings still
    // gets the list child as long as one server exists.
    if (!(QueryOperations.isEmpty(QueryOperations.queryGetAll("TeamcityServer")))) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      {
        final Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        // Mappings are selected by their "project" link equalling parameter "p", and the same
        // entity is passed on as "project" on the next line.
        childTemplateParameters.put("mappings", ((Iterable<Entity>)QueryOperations.query(null, "TeamcityBuildConfMapping", new LinkEqual("project", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")))));
        childTemplateParameters.put("project", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"));
        final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          final String childTemplateName = "TeamcityBuildTypeMappingList";
          // A child kept from an earlier build under the same name is reused, and only its
          // parameters are replaced; a new one is made only when none exists.
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new TeamcityBuildTypeMappingList_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          // With no current component the child is built detached, with no controller, parent or
          // name.
          childTemplateComponent = new TeamcityBuildTypeMappingList_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("TeamcityBuildTypeMappingList");
        final TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          // Registration is skipped when there is no current component, which matches the detached
          // case above.
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        // The child writes its markup into the same builder at the current indent, inside the
        // wrapping div.
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"infoNote\"");
      builderContext.append(" style=\"margin-top: 0\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TeamcityProjectTab.There_are_no_TeamCity_server_connections_available_in_your_system", builderContext, new Object[]{});
      // The current resident is resolved to a User entity and checked for ADMIN_APP; only that
      // branch gets the settings link.
      if (((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident())) {
        builderContext.appendIndent();
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TeamcityProjectTab.{0}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<a href=\"");
            // The settings URL is HTML-escaped before it is placed in the href attribute.
            builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("TeamcityIntegrationSettings", "", new QueryParameter[]{})));
            builderContext.append("\">");
            ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TeamcityProjectTab.Start_configure_connections", builderContext, new Object[]{});
            builderContext.append("</a>");
          }
        }});
        builderContext.appendNewLine();
      } else {
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TeamcityProjectTab.Please_contact_your_system_administrator", builderContext, new Object[]{});
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // Closes the panel-content div and then the panel div, undoing the two indents opened at the
    // top.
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
   * Builds only the component tree: it makes or reuses the same mapping-list child with the same
   * parameters as renderTemplate, and writes no HTML.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    if (!(QueryOperations.isEmpty(QueryOperations.queryGetAll("TeamcityServer")))) {
      {
        final Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("mappings", ((Iterable<Entity>)QueryOperations.query(null, "TeamcityBuildConfMapping", new LinkEqual("project", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")))));
        childTemplateParameters.put("project", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"));
        final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          final String childTemplateName = "TeamcityBuildTypeMappingList";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new TeamcityBuildTypeMappingList_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          // Unlike the rendering path, no ref name is set here; the child is registered under its
          // template name.
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new TeamcityBuildTypeMappingList_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
  }
}
