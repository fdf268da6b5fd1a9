/*
 * Renders the list of TeamCity build-configuration mappings as an HTML block that can be refreshed
 * in place, and builds the child components behind it. Nothing inside the outer div is produced
 * unless at least one "TeamcityServer" entity exists. With servers present, an empty "mappings"
 * parameter gives a prompt with a define-mapping link; otherwise it gives a hidden timer span, a
 * create link and a table with one child row component per mapping. renderTemplate and
 * doBuildComponentTree create the same children under the same names, reusing old children where
 * they exist. The two create links open the edit dialog child through create(), and the timer's
 * tick refreshes each row's "msg" child.
 */
package jetbrains.charisma.teamcity.ui;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class TeamcityBuildTypeMappingList_HtmlTemplateComponent extends TemplateComponent {
  private Boolean odd;

  /**
   * Every constructor forwards to TemplateComponent and passes null for whichever of action
   * controller or parent is not given.
   */
  public TeamcityBuildTypeMappingList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String,Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public TeamcityBuildTypeMappingList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public TeamcityBuildTypeMappingList_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String,Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public TeamcityBuildTypeMappingList_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String,Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The parent-less constructors fix the template name to "TeamcityBuildTypeMappingList"; the
   * factory's no-argument create() depends on this.
   */
  public TeamcityBuildTypeMappingList_HtmlTemplateComponent(Map<String,Object> templateParameters) {
    super(null, null, "TeamcityBuildTypeMappingList", templateParameters);
  }

  public TeamcityBuildTypeMappingList_HtmlTemplateComponent() {
    super(null, null, "TeamcityBuildTypeMappingList");
  }

  /**
   * Handler widget names must match the cn ref paths written in renderTemplate, or the browser
   * events never reach these closures.
   */
  protected void initEventHandlers() {
    // Both create links run the same action; "createNewMapping1" is rendered only in the
    // empty-list prompt and "createNewMapping2" only above the table.
    addEventHandler(new TemplateEventHandler(this.getWidget("createNewMapping1").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        create();
      }
    }));
    addEventHandler(new TemplateEventHandler(this.getWidget("createNewMapping2").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        create();
      }
    }));
    // "tick" is raised by the hidden "refreshStatuses" span, which is rendered only when the table
    // is shown, with an interval attribute of 3000.
    addEventHandler(new TemplateEventHandler(this.getWidget("refreshStatuses").getEventName("tick"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // This walks every mapping entity in the store, not the "mappings" parameter, so it can
        // reach mappings that have no row in this list.
        for (Entity m : QueryOperations.queryGetAll("TeamcityBuildConfMapping")) {
          // Children are keyed by ParameterUtil.getParameterString("m", m), the same name the
          // render and tree-building loops give each row, so a rendered mapping resolves to its
          // row component.
          TeamcityBuildTypeMapping_HtmlTemplateComponent t = (TeamcityBuildTypeMapping_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(TeamcityBuildTypeMappingList_HtmlTemplateComponent.this).get(ParameterUtil.getParameterString("m", m));
          // Mappings with no row here, for example ones outside the listed set, are skipped
          // instead of failing.
          if (t == null) {
            continue;
          }
          // Only the row's "msg" child is refreshed, not the whole row or the list, so each tick
          // re-sends just the status parts.
          Widget.addCommandResponseSafe((StateOrProgress_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(t).get("msg"), HtmlTemplate.refresh((StateOrProgress_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(t).get("msg")));
        }
      }
    }));
  }

  /**
   * Defaults "allowRegularUiUpdate" to false when it is absent or null, so the Boolean cast and
   * copy into the dialog's parameters during rendering and tree building always carries a value.
   */
  protected void onEnter() {
    if (this.getTemplateParameters().get("allowRegularUiUpdate") == null) {
      this.getTemplateParameters().put("allowRegularUiUpdate", false);
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {

    // The div id comes from the labeled input name of "mappings"; registering it as the refresh
    // element id lets HtmlTemplate.refresh(this) swap this div.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("mappings"));
    setRefreshElementId(id);
    // If the component renders hidden here, nothing below is written, not even the outer div.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("mappings"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("mappings"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // With no TeamCity servers, the div is emitted empty and no row or dialog children are
    // created.
    if (!(QueryOperations.isEmpty(QueryOperations.queryGetAll("TeamcityServer")))) {
      // An empty "mappings" parameter selects the prompt branch; the table, the timer span and the
      // row children appear only in the else branch.
      if (QueryOperations.isEmpty((Iterable)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("mappings"))) {
        builderContext.appendIndent();
        builderContext.append("<p class=\"table__action-before\">");
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TeamcityBuildTypeMappingList.You_should_{define_mapping}_between_your_project_and_TeamCity_build_configuration", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<a");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createNewMapping1"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createNewMapping1"))));
            builderContext.append("\"");
            builderContext.append(" href=\"javascript:void(0)\">");
            ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TeamcityBuildTypeMappingList.define_mapping", builderContext);
            builderContext.append("</a>");
          }
        });
        builderContext.append("</p>");
        builderContext.appendNewLine();
      } else {
        // Hidden span used only as a timer; its ref path "refreshStatuses" ties it to the tick
        // handler registered in initEventHandlers.
        builderContext.appendIndent();
        builderContext.append("<span");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("refreshStatuses"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("refreshStatuses"))));
        builderContext.append("\"");
        builderContext.append(" interval=\"");
        // The interval 3000 goes through the typeConvertManager bean and is HTML-escaped like any
        // other attribute value.
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(3000)));
        builderContext.append("\"");
        builderContext.append(" class=\"hidden\"");
        builderContext.append("></span>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createNewMapping2"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createNewMapping2"))));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">");
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TeamcityBuildTypeMappingList.Create_New_Mapping", builderContext);
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<table class=\"table-light\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<thead>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<tr>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<th width=\"20px\">&nbsp;</th>");
        builderContext.appendNewLine();
        // The project column appears only when no "project" parameter is set, so the header has
        // one more column for the cross-project view.
        if (EntityOperations.equals((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project"), null)) {
          builderContext.appendIndent();
          builderContext.append("<th>");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TeamcityBuildTypeMappingList.{YouTrack}_Project_{count_total}", builderContext, HtmlStringUtil.html(((CentralManager)ServiceLocator.getBean("centralManager")).getApplicationName()), new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.append("<div class=\"table__count\">");
              ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TeamcityBuildTypeMappingList._{0}_total", builderContext, QueryOperations.getSize(QueryOperations.queryGetAll("TeamcityBuildConfMapping")));
              builderContext.append("</div>");
            }
          });
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</th>");
          builderContext.appendNewLine();
        }
        builderContext.appendIndent();
        builderContext.append("<th>");
        builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("teamcity.mapping.teamcity_server")));
        builderContext.append("</th>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<th>");
        builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("teamcity.mapping.teamcity_build")));
        builderContext.append("</th>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<th>");
        builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("General.Status")));
        builderContext.append("</th>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<th>");
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TeamcityBuildTypeMappingList.Last_Processed_Build", builderContext);
        builderContext.append("</th>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<th>");
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TeamcityBuildTypeMappingList.Run_on_Behalf_of", builderContext);
        builderContext.append("</th>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<th>&nbsp;</th>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</tr>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</thead>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<tbody>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // Each mapping gets a row child whose parameters are the mapping "m" and this list's
        // "project", which may be null.
        for (Entity m : (Iterable<Entity>)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("mappings")) {
          builderContext.appendIndent();
          Map<String, Object> childTemplateParameters = new StringHashMap();
          childTemplateParameters.put("m", m);
          childTemplateParameters.put("project", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project"));
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          // With a current component, a child of the same name from the previous render is reused
          // and only given new parameters; otherwise a new row is built under this parent.
          if (currentTemplateComponent != null) {
            String childTemplateName = ParameterUtil.getParameterString("m", m);
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new TeamcityBuildTypeMapping_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            // Without a current component, the row is built detached with no controller, parent or
            // name.
            childTemplateComponent = new TeamcityBuildTypeMapping_HtmlTemplateComponent(null, null, null, childTemplateParameters);
          }
          // Ref name "m" and call parameter m link the row back to its mapping entity.
          childTemplateComponent.setRefName("m");
          childTemplateComponent.setCallParam(m);
          TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent1 != null) {
            // Registering the row under its template name is what lets the tick handler find it
            // again through getChildrenTemplateComponents.
            currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          // The row renders its own markup inline, inside the tbody.
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</tbody>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</table>");
        builderContext.appendNewLine();
      }
      // The edit dialog child is built in both the prompt and table branches, because create()
      // from either link looks it up by name.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("allowRegularUiUpdate", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "EditBuildTypeMappingDialog";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new EditBuildTypeMappingDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new EditBuildTypeMappingDialog_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      // create() fetches the dialog by the name "EditBuildTypeMappingDialog", so this name and the
      // lookup there must stay equal.
      childTemplateComponent.setRefName("EditBuildTypeMappingDialog");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      new AbstractWrapper(childTemplateComponent){
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return false;
        }
      };
      // The dialog renders after the list content, still inside the outer div.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    // Closing tags run whether or not servers exist, so the div always balances the one opened
    // above.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same child tree as renderTemplate without writing markup: the same server and
   * empty-list checks, the same names and the same parameters, so events can find children.
   * Changes to names or conditions in renderTemplate must be made here too.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (!(QueryOperations.isEmpty(QueryOperations.queryGetAll("TeamcityServer")))) {
      if (!(QueryOperations.isEmpty((Iterable)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("mappings")))) {
        for (Entity m : (Iterable<Entity>)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("mappings")) {
          Map<String,Object> childTemplateParameters = new StringHashMap();
          childTemplateParameters.put("m", m);
          childTemplateParameters.put("project", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project"));
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            String childTemplateName = ParameterUtil.getParameterString("m", m);
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            // Reuses the old child by name and refreshes its parameters, or creates a new row
            // bound to this parent.
            if (childTemplateComponent != null) {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            } else {
              childTemplateComponent = new TeamcityBuildTypeMapping_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            }
            // Unlike renderTemplate, the child is attached straight to currentTemplateComponent,
            // which this branch has already checked is not null.
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          } else {
            // Without a current component, the row comes from its parameters-only constructor,
            // which is not attached to any parent.
            childTemplateComponent = new TeamcityBuildTypeMapping_HtmlTemplateComponent(childTemplateParameters);
          }
          TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
      }
      // Builds the dialog child under the same condition as renderTemplate, whether or not the
      // mapping list is empty.
      Map<String,Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("allowRegularUiUpdate", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "EditBuildTypeMappingDialog";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new EditBuildTypeMappingDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new EditBuildTypeMappingDialog_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  /**
   * Opens the edit dialog with null as its first argument and this list's "project". When the
   * dialog calls back, the whole list is refreshed and the entity it passes is not used. The
   * dialog child exists only after the tree was built with a server present, which is also the
   * only case where the create links are rendered.
   */
  private void create() {
    ((EditBuildTypeMappingDialog_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("EditBuildTypeMappingDialog")).showDlg(null, new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity bc) {
        Widget.addCommandResponseSafe(TeamcityBuildTypeMappingList_HtmlTemplateComponent.this, HtmlTemplate.refresh(TeamcityBuildTypeMappingList_HtmlTemplateComponent.this));
      }
    }, (Entity)this.getTemplateParameters().get("project"));
  }

}
