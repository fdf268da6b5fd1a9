/*
 * Renders the TeamCity integration settings admin page as HTML and builds the matching tree of
 * child components. onEnter reads the "teamcityServerSettings" bean and the per-group
 * "regularUiUpdate" flag, and both render paths pass that flag to each child. renderTemplate
 * writes a root panel holding a title and a localized info note with a numbered list and help
 * link, then three children split by delimiter divs: "s" (Settings), "ts" (TeamcityServers) and
 * "ml" (build configuration mapping list). doBuildComponentTree sets up the same three children
 * without writing markup, so the two methods must agree on child names and parameters. doHasAccess
 * limits the page to users holding ADMIN_APP.
 */
package jetbrains.charisma.teamcity.ui;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.PerGroupFeatureFlag;
import jetbrains.charisma.main.YouTrackInit;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.teamcity.persistence.TeamcityBuildConfMappingImpl;
import jetbrains.charisma.teamcity.ui.settings.Settings_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class TeamcityIntegrationSettings_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Entity fetched from the "teamcityServerSettings" bean each time onEnter runs.
   */
  private Entity tss;
  /**
   * Copied from the "regularUiUpdate" feature flag in onEnter and passed to all three children
   * under the key "allowRegularUiUpdate". If onEnter has not run, it keeps Java's default of
   * false.
   */
  private boolean allowRegularUiUpdate;

  /**
   * Child-style constructor: no action controller, so initTemplateParameters defers to the
   * superclass.
   */
  public TeamcityIntegrationSettings_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public TeamcityIntegrationSettings_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Constructor with an action controller and no parent; with a non-null controller,
   * initTemplateParameters returns an empty map.
   */
  public TeamcityIntegrationSettings_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public TeamcityIntegrationSettings_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Uses the fixed template name "TeamcityIntegrationSettings" with no controller or parent.
   */
  public TeamcityIntegrationSettings_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "TeamcityIntegrationSettings", templateParameters);
  }

  /**
   * Used by the factory's no-argument create; same fixed template name, no parameters.
   */
  public TeamcityIntegrationSettings_RootHtmlTemplateComponent() {
    super(null, null, "TeamcityIntegrationSettings");
  }

  /**
   * Sets the layout's "title" entry to a localized message. The message gets the builder context
   * and the HTML-escaped application name as arguments, so the title can contain the application
   * name.
   */
  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    MapSequence.fromMap(templateParameters).put("title", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TeamcityIntegrationSettings.TeamCity_Integration_Settings_|_{YouTrack}", new Object[]{builderContext, HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName())}));
  }

  /**
   * Loads the current resident as a persistent "User" and checks ADMIN_APP for that same resident.
   * The controller's Action returns null instead of a layout when this is false.
   */
  public boolean doHasAccess(TBuilderContext builderContext) {
    return ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident());
  }

  /**
   * Reads both values when the component is entered, so one flag value serves both the markup and
   * the child parameters of this request.
   */
  protected void onEnter() {
    tss = (Entity)ServiceLocator.getBean("teamcityServerSettings");
    allowRegularUiUpdate = ((PerGroupFeatureFlag) ServiceLocator.getBean("regularUiUpdate")).isEnabled();
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The id comes from the full labeled input name of "teamcityIntegrationPanel". The outer div's
    // id attribute below is built from the same name, so a refresh aimed at this id replaces the
    // whole panel.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("teamcityIntegrationPanel")});
    setRefreshElementId(id);

    // When tryRenderHidden handles the output, the method stops before writing any markup or
    // building any children.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("teamcityIntegrationPanel"));
    builderContext.append("\"");
    // Template parameter attributes go inside the opening div tag, before its id attribute, so
    // they must be appended while the tag is still open.
    jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("teamcityIntegrationPanel")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel jt-panel__root-r\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    // Each increaseIndent here has a matching decreaseIndent where its element closes. An
    // unmatched call would shift the indentation of every later line, including the children's
    // output.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    // The title string is escaped with HtmlStringUtil.html. The localizedMsgForTemplateContent
    // calls below write straight into builderContext and their return values are not used.
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("menu.teamcity_integration", new Object[0])));
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"infoNote\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<p>");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TeamcityIntegrationSettings.TeamCity_5_0_supported", builderContext, new Object[0]);
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p>");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TeamcityIntegrationSettings.TeamCity_integration_gets_several_things_done", builderContext, new Object[0]);
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Ordered list with three items, one localized message per item, each indented one level
    // deeper than its li tag.
    builderContext.append("<ol style=\"padding-left: 30px;list-style-type: decimal\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<li>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TeamcityIntegrationSettings.Whenever_an_issue_has_been_closed_after_last_known_successful_build_but_before_a_new_successful_build_TeamCity_integration_fills_the_issue_s_Fixed_in_Build_field_with_the_number_of_the_new_successful_build_once_it_has_been_assembled", builderContext, new Object[0]);
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<li>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TeamcityIntegrationSettings.If_an_issue_ID_is_referenced_in_a_TeamCity_change_commit_TeamCity_integration_adds_a_link_from_the_issue_to_corresponding_version_control_changes_These_changes_are_shown_under_the_TeamCity_Changes_tab_in_the_full_issue_view", builderContext, new Object[0]);
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<li>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TeamcityIntegrationSettings.Execute_commands_from_a_comment_to_a_VCS_change_commit", builderContext, new Object[0]);
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ol>");
    builderContext.appendNewLine();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TeamcityIntegrationSettings.{YouTrack_pulls_fresh_data_from_TeamCity_according_to_schedule_every_hour_by_default}{Read_more}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TeamcityIntegrationSettings.{YouTrack}_pulls_fresh_data_from_TeamCity_according_to_schedule_every_hour_by_default", builderContext, new Object[]{HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName())});
      }
    }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" href=\"");
        // The link target is helpBaseUrl followed by "TeamCity+Integration+Guide", escaped because
        // it sits inside an attribute value.
        builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "TeamCity+Integration+Guide"));
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TeamcityIntegrationSettings.Read_more", builderContext, new Object[0]);
        // The raquo entity is appended raw right after the localized "Read more" text.
        builderContext.append("&raquo;");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</a>");
        builderContext.appendNewLine();
      }
    }});
    // Closes the infoNote div opened above the paragraphs.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"block-delimiter\"></div>");
    builderContext.appendNewLine();
    // If a current component exists, the old child named "s" is reused with the new parameters, or
    // a new one is created under it. With no current component, a detached child is built with
    // null controller, parent and name.
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("allowRegularUiUpdate", allowRegularUiUpdate);
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "s";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new Settings_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      childTemplateComponent = new Settings_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    // The ref name "s" is set in every branch, including the detached one.
    childTemplateComponent.setRefName("s");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    // The child is registered under its template name only when there is a current component to
    // hold it.
    if (currentTemplateComponent1 != null) {
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // Writes the child's markup at this point in the output, between the two delimiter divs.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.appendIndent();
    builderContext.append("<div class=\"block-delimiter\"></div>");
    builderContext.appendNewLine();
    // Same reuse-or-create steps as for "s", here for the servers child "ts".
    Map<String, Object> childTemplateParameters1 = new StringHashMap();
    childTemplateParameters1.put("allowRegularUiUpdate", allowRegularUiUpdate);
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (currentTemplateComponent2 != null) {
      String childTemplateName = "ts";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 == null) {
        childTemplateComponent1 = new TeamcityServers_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
      } else {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      }
    } else {
      childTemplateComponent1 = new TeamcityServers_HtmlTemplateComponent(null, null, null, childTemplateParameters1);
    }
    childTemplateComponent1.setRefName("ts");
    TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent3 != null) {
      currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
    builderContext.appendIndent();
    builderContext.append("<div class=\"block-delimiter\"></div>");
    builderContext.appendNewLine();
    Map<String, Object> childTemplateParameters2 = new StringHashMap();
    // The mapping list gets the accessible mappings from
    // TeamcityBuildConfMappingImpl.getAccessible(). "project" is stored with an explicit null
    // value, so the key exists in the map.
    childTemplateParameters2.put("mappings", TeamcityBuildConfMappingImpl.getAccessible());
    childTemplateParameters2.put("project", null);
    childTemplateParameters2.put("allowRegularUiUpdate", allowRegularUiUpdate);
    TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent2;
    if (currentTemplateComponent4 != null) {
      String childTemplateName = "ml";
      childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent2 == null) {
        childTemplateComponent2 = new TeamcityBuildTypeMappingList_HtmlTemplateComponent(currentTemplateComponent4, childTemplateName, childTemplateParameters2);
      } else {
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
      }
    } else {
      childTemplateComponent2 = new TeamcityBuildTypeMappingList_HtmlTemplateComponent(null, null, null, childTemplateParameters2);
    }
    childTemplateComponent2.setRefName("ml");
    TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent5 != null) {
      currentTemplateComponent5.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);
    // Closes the jt-panel-content div, then the outer panel div whose id is the refresh element
    // id.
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
   * Builds the same three children as renderTemplate, with the same names and parameters, but
   * calls buildComponentTree and writes no HTML. Unlike renderTemplate, it sets no ref names. The
   * detached fallback uses the one-argument constructor, and each child is added to the current
   * component inside the same branch.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("allowRegularUiUpdate", allowRegularUiUpdate);
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "s";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      // The null check is the reverse of the one in renderTemplate, but the outcome matches: reuse
      // the old child with new parameters, or create it under the current component.
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new Settings_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new Settings_HtmlTemplateComponent(childTemplateParameters);
    }
    // Recurses into the "s" child's own tree before moving on to the next child.
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    Map<String, Object> childTemplateParameters1 = new StringHashMap();
    childTemplateParameters1.put("allowRegularUiUpdate", allowRegularUiUpdate);
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (currentTemplateComponent1 != null) {
      String childTemplateName1 = "ts";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName1);
      if (childTemplateComponent1 != null) {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      } else {
        childTemplateComponent1 = new TeamcityServers_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName1, childTemplateParameters1);
      }
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    } else {
      childTemplateComponent1 = new TeamcityServers_HtmlTemplateComponent(childTemplateParameters1);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
    Map<String, Object> childTemplateParameters2 = new StringHashMap();
    // Same mapping and project values as the render path, so both paths give the list child the
    // same inputs.
    childTemplateParameters2.put("mappings", TeamcityBuildConfMappingImpl.getAccessible());
    childTemplateParameters2.put("project", null);
    childTemplateParameters2.put("allowRegularUiUpdate", allowRegularUiUpdate);
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent2;
    if (currentTemplateComponent2 != null) {
      String childTemplateName2 = "ml";
      childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName2);
      if (childTemplateComponent2 != null) {
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
      } else {
        childTemplateComponent2 = new TeamcityBuildTypeMappingList_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName2, childTemplateParameters2);
      }
      currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
    } else {
      childTemplateComponent2 = new TeamcityBuildTypeMappingList_HtmlTemplateComponent(childTemplateParameters2);
    }
    // Recurses into the "ml" child; the tree is complete after this last child.
    TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);
  }

  /**
   * With an action controller set, as when the page's Action creates this component, the
   * parameters start as a fresh empty map. Without one, the superclass supplies them.
   */
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = (templateActionController);
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap();
      return rootMap;
    } else {
      return super.initTemplateParameters();
    }
  }
}
