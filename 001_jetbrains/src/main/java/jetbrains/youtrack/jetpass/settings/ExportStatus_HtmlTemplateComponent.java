/*
 * Renders a settings panel that shows how many user accounts and groups are linked to the external
 * accounts service, with an export or stop button and, when anything is linked, a clear-links
 * button. Before each render, a handler recomputes the linked counts and the totals of all users
 * and groups. Those numbers become parameters for two ExportStat child components, stat_groups and
 * stat_users. renderTemplate and doBuildComponentTree create the children the same way, reusing a
 * child from the previous tree when one exists. Afterwards, redrawCounters and the two
 * updateExport methods change the page in place, the latter by queuing JavaScript eval responses.
 */
package jetbrains.youtrack.jetpass.settings;

import java.util.Map;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.jetpass.login.AuthClientWrapper;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class ExportStatus_HtmlTemplateComponent extends TemplateComponent {


  /**
   * Linked counts set by updateExportCounts and totals set by the before-render handler. The
   * children read them as parameters, so every value shown in one render comes from the same set
   * of queries.
   */
  private int exportedUsersCount;
  private int allUsersCount;
  private int exportedGroupsCount;
  private int allGroupsCount;
  /**
   * Base URL of the accounts client, looked up in onEnter. It stays null if the bean lookup or the
   * client call throws.
   */
  private String jetpassURL;


  /**
   * The constructors differ only in which of controller and parent they pass on; whichever is not
   * given is passed as null.
   */
  public ExportStatus_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName,  templateParameters);
  }

  public ExportStatus_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ExportStatus_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null,  templateName,  templateParameters);
  }

  public ExportStatus_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName,  templateParameters);
  }

  /**
   * With no parent or controller given, the template name is fixed to ExportStatus.
   */
  public ExportStatus_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ExportStatus",  templateParameters);
  }

  public ExportStatus_HtmlTemplateComponent() {
    super(null, null, "ExportStatus");
  }

  protected void initEventHandlers() {
    // Runs before every render. Linked counts come from updateExportCounts, and the totals count
    // every User and every UserGroup entity, so the children receive numbers computed together.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        ExportStatus_HtmlTemplateComponent.this.updateExportCounts();
        ExportStatus_HtmlTemplateComponent.this.allUsersCount = QueryOperations.getSize(QueryOperations.queryGetAll("User"));
        ExportStatus_HtmlTemplateComponent.this.allGroupsCount = QueryOperations.getSize(QueryOperations.queryGetAll("UserGroup"));
      }
    };

  }

  protected void onEnter() {
    try {
      // Any exception, including a failed cast, sets the URL to null instead of letting page entry
      // fail.
      jetpassURL = ((AuthClientWrapper)ServiceLocator.getBean("jetpassAuthClient")).getAccountsClient().getBaseURL();
    } catch (Exception e) {
      jetpassURL = null;
    }
  }

  protected void renderTemplate(Map<String,Object> rootMap, TBuilderContext builderContext) {
    // The element id defaults to the full labeled input name of exportStatus unless an id
    // parameter is supplied, and it is registered as the refresh target. If tryRenderHidden
    // reports that it handled the render, nothing else is written.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("exportStatus"));
    setRefreshElementId(id);
    if(tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    // append widget
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("exportStatus"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("exportStatus"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jetpass-export-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<strong>Current Export Results:</strong>");
    builderContext.appendNewLine();

    // The groups child comes first, so the groups line renders above the users line. For example,
    // 3 of 10 groups linked gives extracted 3 and total 10.
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("extracted", exportedGroupsCount);
    childTemplateParameters.put("total", allGroupsCount);
    childTemplateParameters.put("entity", "YouTrack groups");
    childTemplateParameters.put("message", "exported and linked with JetPass groups.");
    TemplateComponent childTemplateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      String childTemplateName = "stat_groups";
      // An old child of the same name from the previous tree is reused with fresh parameters,
      // which keeps its state; otherwise a new child is created under the current component.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new ExportStat_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // With no current component, the child has no parent and is not registered anywhere.
      childTemplateComponent = new ExportStat_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    childTemplateComponent.setRefName("stat_groups");
    TemplateComponent parent = builderContext.getCurrentTemplateComponent();
    if (parent != null) {
      // The child is registered under its template name, which is stat_groups when it was created
      // in the parent branch; redrawCounters later looks it up by that key.
      parent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);

    // Same steps as for the groups child, but with user counts under the name stat_users.
    Map<String, Object> childTemplateParameters1 = new StringHashMap();
    childTemplateParameters1.put("extracted", exportedUsersCount);
    childTemplateParameters1.put("total", allUsersCount);
    childTemplateParameters1.put("entity", "YouTrack user accounts");
    childTemplateParameters1.put("message", "linked with JetPass.");
    TemplateComponent childTemplateComponent1;
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent2 != null) {
      String childTemplateName = "stat_users";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 == null) {
        childTemplateComponent1 = new ExportStat_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
      } else {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      }
    } else {
      childTemplateComponent1 = new ExportStat_HtmlTemplateComponent();
      childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
    }
    childTemplateComponent1.setRefName("stat_users");
    TemplateComponent parent1 = builderContext.getCurrentTemplateComponent();
    if (parent1 != null) {
      parent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);

    builderContext.appendIndent();
    builderContext.append("<p class=\"jetpass-clear-linkage\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Export YouTrack users and groups to JetPass");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("export"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("export"))));
    builderContext.append("\"");
    // The button is disabled while the controller taken from the template parameters reports the
    // settings as not verified. This step needs a controller parameter to be present.
    ExportStatus_HtmlTemplateComponent settingsComponent = ((ExportStatus_HtmlTemplateComponent)(builderContext.getCurrentTemplateComponent()));
    JetpassSettingsController exportController = ((JetpassSettingsController)(settingsComponent.getTemplateParameters().get("controller")));
    if (!exportController.isVerified()) {
      builderContext.append(" disabled=\"true\"");
    }
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">");
    ExportStatus_HtmlTemplateComponent component = ((ExportStatus_HtmlTemplateComponent)(builderContext.getCurrentTemplateComponent()));
    // The label follows the settings entity: Stop while an export runs, Export otherwise.
    builderContext.append(HtmlStringUtil.html(component.isExporting() ? "Stop" : "Export"));
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();

    // The clear-links paragraph appears only when at least one user or group is linked; when both
    // counts are zero there is nothing to clear.
    if (exportedUsersCount > 0 || exportedGroupsCount > 0) {
      builderContext.appendIndent();
      builderContext.append("<p class=\"jetpass-clear-linkage\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Clear current links between YouTrack and JetPass users and groups for data re-export");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<button");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("clearJetpassData"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("clearJetpassData"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-button\"");
      builderContext.append(">Clear Links</button>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</p>");
      builderContext.appendNewLine();
    }


    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

  }

  /**
   * Builds the same two children as renderTemplate without writing markup, so the component tree
   * matches what rendering produces. Here a child is registered with the current component
   * whenever one exists.
   */
  protected void doBuildComponentTree(Map<String,Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("extracted", exportedGroupsCount);
    childTemplateParameters.put("total", allGroupsCount);
    childTemplateParameters.put("entity", "YouTrack groups");
    childTemplateParameters.put("message", "exported and linked with JetPass groups.");
    TemplateComponent childTemplateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      String childTemplateName = "stat_groups";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new ExportStat_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // With no current component, the parameters go straight to the constructor and the child
      // gets no parent.
      childTemplateComponent = new ExportStat_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

    Map<String, Object> childTemplateParameters1 = new StringHashMap();
    childTemplateParameters1.put("extracted", exportedUsersCount);
    childTemplateParameters1.put("total", allUsersCount);
    childTemplateParameters1.put("entity", "YouTrack user accounts");
    childTemplateParameters1.put("message", "linked with JetPass.");
    TemplateComponent childTemplateComponent1;
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      String childTemplateName = "stat_users";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 != null) {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      } else {
        childTemplateComponent1 = new ExportStat_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
      }
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    } else {
      childTemplateComponent1 = new ExportStat_HtmlTemplateComponent(childTemplateParameters1);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
  }

  /**
   * Recounts linked users and groups and pushes the new counts into the existing children; the
   * totals are not recomputed. Both children must already be registered under stat_users and
   * stat_groups, as they are after a render.
   */
  public void redrawCounters() {
    updateExportCounts();
    ExportStat_HtmlTemplateComponent userComponent = (ExportStat_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("stat_users");
    userComponent.update(exportedUsersCount);
    ExportStat_HtmlTemplateComponent groupComponent = (ExportStat_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("stat_groups");
    groupComponent.update(exportedGroupsCount);
  }

  private void updateExportCounts() {
    // A user counts once however many JetpassUserData records refer to it; for example, records
    // for users A, A and B give 2. A group counts when its jetpassId is not null.
    exportedUsersCount = QueryOperations.getSize(QueryOperations.selectDistinct(QueryOperations.queryGetAll("JetpassUserData"), "user"));
    exportedGroupsCount = QueryOperations.getSize(QueryOperations.query(null, "UserGroup", new UnaryNot(new PropertyEqual("jetpassId", null))));
  }

  public boolean isExporting() {
    // Takes the settings entity from the template parameters and asks its persistent class whether
    // an export is running, so a settings parameter must be present.
    JetpassSettingsImpl settings = (JetpassSettingsImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("settings"), "JetpassSettings");
    return settings.isExporting((Entity) getTemplateParameters().get("settings"));
  }

  /**
   * Queues a JavaScript command response that finds the export button by its widget id and sets
   * its text to Stop or Export, so the label changes without re-rendering the panel.
   */
  public void updateExportButtonState(final boolean isExporting) {
    this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var ex = $(cr.findGlobal(\"");
        // The widget id is escaped as a JavaScript string literal before it goes inside the quoted
        // findGlobal call.
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "export"))));
        builderContext.append("\", []));");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("ex.text(\"");
        builderContext.append(JsStringUtil.stringLiteral(isExporting ? "Stop" : "Export"));
        builderContext.append("\");");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this)));
  }

  /**
   * Uses the same button lookup as updateExportButtonState, but sets the DOM disabled flag to the
   * opposite of the controller's verified state at the time the script is built.
   */
  public void updateExportButtonEnabled() {
    this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var ex = $(cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "export"))));
        builderContext.append("\", []));");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("ex.get(0).disabled = ");
        JetpassSettingsController exportController = ((JetpassSettingsController)(ExportStatus_HtmlTemplateComponent.this.getTemplateParameters().get("controller")));
        builderContext.append(Boolean.toString(!exportController.isVerified()));
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this)));
  }


}
