/*
 * Renders a panel that shows how many YouTrack groups and users are linked with Ring, with buttons
 * to start or stop export and to clear those links. A before-render handler counts entities into
 * the four count fields. renderTemplate then writes the HTML and builds two ExportStat child
 * components from those counts. doBuildComponentTree rebuilds the same two children under the same
 * names without writing output. Button visibility and state come from the RingSettingsController
 * held in the template parameter "controller".
 */
package jetbrains.youtrack.ring.settings;

import java.util.Map;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.ring.login.AuthClientWrapper;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class ExportStatus_HtmlTemplateComponent extends TemplateComponent {
  /**
   * The count fields start at 0 by Java default and are assigned only in the before-render
   * handler, so they stay 0 until that handler has run.
   */
  private int exportedUsersCount;
  private int allUsersCount;
  private int exportedGroupsCount;
  private int allGroupsCount;

  /**
   * Set in onEnter, and left null when the auth client lookup or the base URL read throws.
   */
  private String ringURL;

  public ExportStatus_HtmlTemplateComponent(TemplateComponent parentTComp, String templateName, Map<String, Object> props) {
    super(null, parentTComp, templateName, props);
  }

  public ExportStatus_HtmlTemplateComponent(TemplateComponent parentTComp, String templateName) {
    super(null, parentTComp, templateName);
  }

  public ExportStatus_HtmlTemplateComponent(TemplateActionController actionController, String templateName, Map<String, Object> props) {
    super(actionController, null, templateName, props);
  }

  public ExportStatus_HtmlTemplateComponent(TemplateActionController actionController, TemplateComponent parentTComp, String templateName, Map<String, Object> props) {
    super(actionController, parentTComp, templateName, props);
  }

  /**
   * Constructors that take no template name use "ExportStatus", and each of the others leaves the
   * action controller or the parent null where its signature omits it.
   */
  public ExportStatus_HtmlTemplateComponent(Map<String, Object> props) {
    super(null, null, "ExportStatus", props);
  }

  public ExportStatus_HtmlTemplateComponent() {
    super(null, null, "ExportStatus");
  }

  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builder) {
        // The totals count every user and every group, and serve as the denominators shown beside
        // the exported figures.
        allUsersCount = QueryOperations.getSize(UserImpl.all());
        allGroupsCount = QueryOperations.getSize(QueryOperations.queryGetAll("UserGroup"));
        // Taking distinct values of the "user" property counts each user once, even when several
        // RingUserData entities refer to it; for example, three records for two users give 2.
        exportedUsersCount = QueryOperations.getSize(QueryOperations.selectDistinct(QueryOperations.queryGetAll("RingUserData"), "user"));
        // A group counts as exported when its ringGroupId is not null, so groups never linked add
        // to allGroupsCount but not to this count.
        exportedGroupsCount = QueryOperations.getSize(QueryOperations.query(null, "UserGroup", new UnaryNot(new PropertyEqual("ringGroupId", (Comparable) (null)))));
      }
    };
  }

  @Override
  protected void onEnter() {
    // Any exception, including a failed bean lookup or cast, is caught here, so entering the
    // component does not fail because of Ring access.
    try {
      final AuthClientWrapper auth = (AuthClientWrapper) ServiceLocator.getBean("ringAuthClient");
      ringURL = auth.getAccountsClient().getBaseURL();
    } catch (Exception ignore) {
      // no usable auth client: leave the URL unset
      ringURL = null;
    }

  }


  protected void renderTemplate(Map<String, Object> data, TBuilderContext context) {
    // The resolved id is registered as the refresh element, and if tryRenderHidden reports that it
    // handled the component, nothing else is written.
    String refId = ParameterUtil.getParameterString("id", context.getCurrentTemplateComponent().getFullLabeledInputName("exportStatus"));
    setRefreshElementId(refId);
    if (tryRenderHidden(data, context, refId)) {
      return;
    }
    context.appendIndent();
    context.append("<div");
    context.append(" cn=\"");
    context.append(context.getCurrentTemplateComponent().getRefPath("exportStatus"));
    context.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(context);
    context.append(" id=\"");
    context.append(HtmlStringUtil.html(context.checkId("id", context.getCurrentTemplateComponent().getFullLabeledInputName("exportStatus"))));
    context.append("\"");
    context.append(" class=\"ring-export-panel\"");
    context.append(">");
    context.appendNewLine();
    // Each increaseIndent is paired with a decreaseIndent before its closing tag, so the nested
    // output keeps consistent indentation.
    context.increaseIndent();
    context.appendIndent();
    context.append("<strong>Current Export Results:</strong>");
    context.appendNewLine();
    // Group stats are rendered before user stats, and the child names "stat_groups" and
    // "stat_users" must match the ones in doBuildComponentTree so that existing children are found
    // and reused.
    Map<String, Object> props1 = new StringHashMap();
    props1.put("extracted", exportedGroupsCount);
    props1.put("total", allGroupsCount);
    props1.put("entity", "YouTrack groups");
    props1.put("message", "exported and linked with Ring groups.");
    TemplateComponent parentTComp1 = context.getCurrentTemplateComponent();
    TemplateComponent tComp1 = null;
    if (parentTComp1 != null) {
      String tCompName = "stat_groups";
      // A child left from an earlier build is reused and given fresh parameters, and a new one is
      // created only when none exists; with no current component, a detached child is built
      // instead.
      tComp1 = context.getOldChildTemplateComponent(tCompName);
      if (tComp1 == null) {
        tComp1 = new ExportStat_HtmlTemplateComponent(parentTComp1, tCompName, props1);
      } else {
        tComp1.setTemplateParameters(props1);
      }
    } else {
      tComp1 = new ExportStat_HtmlTemplateComponent(null, null, null, props1);
    }
    // Naming the child and adding it to the current component's children puts it where
    // getOldChildTemplateComponent looks for it.
    tComp1.setRefName("stat_groups");
    if (context.getCurrentTemplateComponent() != null) {
      context.getCurrentTemplateComponent().addChildTemplateComponent(tComp1.getTemplateName(), tComp1);
    }
    TemplateComponent.buildTemplateComponent(tComp1, context);
    Map<String, Object> props2 = new StringHashMap();
    props2.put("extracted", exportedUsersCount);
    props2.put("total", allUsersCount);
    props2.put("entity", "YouTrack user accounts");
    props2.put("message", "linked with Ring.");
    TemplateComponent parentTComp2 = context.getCurrentTemplateComponent();
    TemplateComponent tComp2 = null;
    if (parentTComp2 != null) {
      String tCompName = "stat_users";
      tComp2 = context.getOldChildTemplateComponent(tCompName);
      if (tComp2 == null) {
        tComp2 = new ExportStat_HtmlTemplateComponent(parentTComp2, tCompName, props2);
      } else {
        tComp2.setTemplateParameters(props2);
      }
    } else {
      tComp2 = new ExportStat_HtmlTemplateComponent(null, null, null, props2);
    }
    tComp2.setRefName("stat_users");
    if (context.getCurrentTemplateComponent() != null) {
      context.getCurrentTemplateComponent().addChildTemplateComponent(tComp2.getTemplateName(), tComp2);
    }
    TemplateComponent.buildTemplateComponent(tComp2, context);
    // The export paragraph appears only when links may be changed at runtime. The button is
    // disabled until the controller reports verified, and its label reads "Stop Export" while an
    // export is running.
    if (((RingSettingsController) context.getCurrentTemplateComponent().getTemplateParameters().get("controller")).canModifyLinksInRuntime()) {
      context.appendIndent();
      context.append("<p class=\"ring-clear-linkage\">");
      context.appendNewLine();
      context.increaseIndent();
      context.appendIndent();
      context.append("<button");
      context.append(" cn=\"");
      context.append(context.getCurrentTemplateComponent().getRefPath("export"));
      context.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(context);
      context.append(" id=\"");
      context.append(HtmlStringUtil.html(context.checkId("id", context.getCurrentTemplateComponent().getFullLabeledInputName("export"))));
      context.append("\"");
      if (!((RingSettingsController) ((ExportStatus_HtmlTemplateComponent) context.getCurrentTemplateComponent()).getTemplateParameters().get("controller")).isVerified()) {
        context.append(" disabled=\"true\"");
      }
      context.append(" class=\"jt-button ring-btn\"");
      context.append(">");
      context.append(HtmlStringUtil.html((((RingSettingsController) context.getCurrentTemplateComponent().getTemplateParameters().get("controller")).isExporting() ? "Stop Export" : "Export")));
      context.append("</button>");
      context.appendNewLine();
      context.appendIndent();
      context.append(" YouTrack users and groups to Ring");
      context.appendNewLine();
      context.decreaseIndent();
      context.appendIndent();
      context.append("</p>");
      context.appendNewLine();
      // End canModifyLinksInRuntime if block
    }
    // The clear paragraph needs at least one linked user or group and no export in progress, and
    // its button also needs runtime link changes. For example, with 3 linked users, no export
    // running and changes disallowed, an empty paragraph is written.
    if ((exportedUsersCount > 0 || exportedGroupsCount > 0) && !((RingSettingsController) context.getCurrentTemplateComponent().getTemplateParameters().get("controller")).isExporting()) {
      context.appendIndent();
      context.append("<p class=\"ring-clear-linkage\">");
      context.appendNewLine();
      context.increaseIndent();
      if (((RingSettingsController) context.getCurrentTemplateComponent().getTemplateParameters().get("controller")).canModifyLinksInRuntime()) {
        context.appendIndent();
        context.append("<button");
        context.append(" cn=\"");
        context.append(context.getCurrentTemplateComponent().getRefPath("clearRingData"));
        context.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(context);
        context.append(" id=\"");
        context.append(HtmlStringUtil.html(context.checkId("id", context.getCurrentTemplateComponent().getFullLabeledInputName("clearRingData"))));
        context.append("\"");
        context.append(" class=\"jt-button ring-btn\"");
        context.append(">Clear</button>");
        context.appendNewLine();
        context.appendIndent();
        context.append(" links between YouTrack and Ring users and groups for data re-export.");
        context.appendNewLine();
        // End canModifyLinksInRuntime if block
      }
      context.decreaseIndent();
      context.appendIndent();
      context.append("</p>");
      context.appendNewLine();
      // End export can be reset if block
    }
    context.decreaseIndent();
    context.appendIndent();
    context.append("</div>");
    context.appendNewLine();
  }

  /**
   * Repeats the child creation from renderTemplate without writing HTML, using the same props,
   * names and order, so the component tree matches what rendering produces.
   */
  protected void doBuildComponentTree(Map<String, Object> data, TBuilderContext context) {
    TemplateComponent tComp1 = null;
    Map<String, Object> props1 = new StringHashMap();
    props1.put("extracted", exportedGroupsCount);
    props1.put("total", allGroupsCount);
    props1.put("entity", "YouTrack groups");
    props1.put("message", "exported and linked with Ring groups.");
    TemplateComponent parentTComp1 = context.getCurrentTemplateComponent();
    if (parentTComp1 != null) {
      String tCompName = "stat_groups";
      tComp1 = context.getOldChildTemplateComponent(tCompName);
      if (tComp1 != null) {
        tComp1.setTemplateParameters(props1);
      } else {
        tComp1 = new ExportStat_HtmlTemplateComponent(parentTComp1, tCompName, props1);
      }
      // Both reused and newly created children are registered under the parent, as renderTemplate
      // also does.
      parentTComp1.addChildTemplateComponent(tComp1.getTemplateName(), tComp1);
    } else {
      // With no parent, the child is built from its props alone and is not registered anywhere.
      tComp1 = new ExportStat_HtmlTemplateComponent(props1);
    }
    TemplateComponent.buildComponentTree(tComp1, context);
    TemplateComponent tComp2 = null;
    Map<String, Object> props2 = new StringHashMap();
    props2.put("extracted", exportedUsersCount);
    props2.put("total", allUsersCount);
    props2.put("entity", "YouTrack user accounts");
    props2.put("message", "linked with Ring.");
    TemplateComponent parentTComp2 = context.getCurrentTemplateComponent();
    if (parentTComp2 != null) {
      String tCompName = "stat_users";
      tComp2 = context.getOldChildTemplateComponent(tCompName);
      if (tComp2 != null) {
        tComp2.setTemplateParameters(props2);
      } else {
        tComp2 = new ExportStat_HtmlTemplateComponent(parentTComp2, tCompName, props2);
      }
      parentTComp2.addChildTemplateComponent(tComp2.getTemplateName(), tComp2);
    } else {
      tComp2 = new ExportStat_HtmlTemplateComponent(props2);
    }
    TemplateComponent.buildComponentTree(tComp2, context);
  }
}
