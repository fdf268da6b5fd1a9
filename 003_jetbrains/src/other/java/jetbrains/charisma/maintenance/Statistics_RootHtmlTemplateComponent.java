/*
 * Renders an admin statistics panel as HTML: a titled outer panel holding a tab panel with two
 * tabs, Telemetry and Browsers Usage, and a Refresh link in a toolbar. renderTemplate writes the
 * markup directly into the TBuilderContext. It fills each tab body by building a child template
 * component, reusing the child from the previous build when one exists under the same name.
 * doBuildComponentTree creates the same two children in the same order without emitting markup.
 * The click handler on the Refresh link answers with a refresh of this component, aimed at the
 * element id that renderTemplate records before it writes anything.
 */
package jetbrains.charisma.maintenance;

import com.jetbrains.teamsys.core.util.StringHashMap;

import java.util.Map;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class Statistics_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Nested use under a parent component with no action controller of its own; parameters are
   * supplied up front.
   */
  public Statistics_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Nested use without parameters; they are expected to be set later, as getTemplateComponent does
   * with setTemplateParameters.
   */
  public Statistics_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Top-level use driven by an action controller, with no parent; when a controller is present,
   * initTemplateParameters returns a fresh empty map.
   */
  public Statistics_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Statistics_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone use under the fixed template name "Statistics", with neither a controller nor a
   * parent.
   */
  public Statistics_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Statistics", templateParameters);
  }

  public Statistics_RootHtmlTemplateComponent() {
    super(null, null, "Statistics");
  }

  protected void initEventHandlers() {
    // The widget name "refreshScreen" must match the name used for the Refresh anchor's cn and id
    // in renderTemplate, or clicks will not reach this handler.
    addEventHandler(new TemplateEventHandler(getWidget("refreshScreen").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Queues a refresh of this whole component as the command response, so the element whose
        // id was passed to setRefreshElementId is redrawn.
        Widget.addCommandResponseSafe(Statistics_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(Statistics_RootHtmlTemplateComponent.this));
      }
    }));
  }

  protected void createExecutor() {
    // Each request runs in a transaction that lasts for that request only.
    executor = new PerRequestTransactionExecutor();
  }

  /**
   * No preparation is needed before rendering.
   */
  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  /**
   * Emits the markup in strict document order, so every increaseIndent is paired with a later
   * decreaseIndent. A change to the nesting must keep the open tags, close tags and indent calls
   * in step.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Derived from the same labeled name, "statisticPanel", that supplies the outer div's id
    // attribute below.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("statisticPanel")});
    // Recorded before the hidden check, so a later refresh has a target even when only a hidden
    // stub is rendered.
    setRefreshElementId(id);
    // When tryRenderHidden returns true, it has already dealt with this element, and none of the
    // markup below is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The cn attribute carries the component ref path for "statisticPanel", linking this element
    // to its component.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("statisticPanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId validates the labeled name, and HtmlStringUtil.html escapes it for use inside the
    // quoted attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("statisticPanel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">Statistics</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("reports"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("reports"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    // activeTab starts at 0, the position of the Telemetry tab, which is the first tab emitted
    // below; watchState carries the escaped value "tab".
    builderContext.append(" activeTab=\"0\" watchState=\"");
    builderContext.append(HtmlStringUtil.html("tab"));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-tabpanel-body\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-tabpanel-navigation\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<table cellspacing=\"0\" cellpadding=\"0\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tbody>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td align=\"left\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<table cellspacing=\"0\" cellpadding=\"0\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tbody>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Each tab header is a table cell holding a title div. It is followed by that tab's body in a
    // content block and then a separator cell.
    builderContext.append("<td class=\"jt-tabpanel-item\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">Telemetry</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    // The body is captured in the named block "__TAB_PANEL_ITEM_BODY_reports" rather than left in
    // the header table. Both tabs use this name, and addContentPlaceholder with the same name
    // later places the captured bodies inside jt-tabpanel-content.
    builderContext.startContentBlock("__TAB_PANEL_ITEM_BODY_reports");
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-inactive\">");
    // The child receives an empty parameter map, both when it is created and when it is reused.
    Map<String, Object> childTemplateParameters = new StringHashMap<>();
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "Telemetry";
      // Looks up a child kept from the previous build under "Telemetry". If one is found, only its
      // parameters are replaced; otherwise a new child is created with this component as its
      // parent.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new Telemetry_RootHtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // With no current component there is no parent to attach to or reuse from, so a standalone
      // child is created and given the empty parameters.
      childTemplateComponent = new Telemetry_RootHtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    // The ref name "Telemetry" is the name the child's own ref paths are built from.
    childTemplateComponent.setRefName("Telemetry");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      // Registered under its template name, which is the same key passed to
      // getOldChildTemplateComponent above.
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // Renders the child into the current output, so its markup sits inside the jt-panel-inactive
    // div.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // Closing the block ends the capture that began at startContentBlock; the separator cell after
    // it goes back into the header row.
    builderContext.endContentBlock();
    builderContext.appendIndent();
    builderContext.append("<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td class=\"jt-tabpanel-item\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">Browsers Usage</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.startContentBlock("__TAB_PANEL_ITEM_BODY_reports");
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-inactive\">");
    // Same steps as the Telemetry tab, using the name "BrowserUsageReport" and a
    // BrowserUsageReport component.
    Map<String, Object> childTemplateParameters1 = new StringHashMap<>();
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (currentTemplateComponent2 != null) {
      String childTemplateName = "BrowserUsageReport";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 == null) {
        childTemplateComponent1 = new BrowserUsageReport_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
      } else {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      }
    } else {
      childTemplateComponent1 = new BrowserUsageReport_HtmlTemplateComponent();
      childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
    }
    childTemplateComponent1.setRefName("BrowserUsageReport");
    TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent3 != null) {
      currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    builderContext.appendIndent();
    // A separator cell also follows the last tab, so each tab header ends with one.
    builderContext.append("<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
    builderContext.appendNewLine();
    // These closing tags unwind the left tab-header cell: row, body, inner table and cell, each
    // preceded by its decreaseIndent.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tbody>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The right-aligned cell holds a toolbar whose only item is the Refresh link.
    builderContext.append("<td align=\"right\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-toolbar\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-toolbar-d-right\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-toolbar-item-d\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    // cn and id come from the "refreshScreen" name, the same name initEventHandlers uses to find
    // the widget for its click handler.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("refreshScreen"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("refreshScreen"))));
    builderContext.append("\"");
    builderContext.append(" class=\"deleteIssueBut\"");
    // The javascript:void(0) href keeps the browser from navigating, so a click only fires the
    // registered handler.
    builderContext.append(" href=\"javascript:void(0)\">Refresh</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tbody>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-tabpanel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The tab bodies captured under this name are inserted here. Placing them after the header
    // table keeps the headers and bodies in separate containers.
    builderContext.addContentPlaceholder("__TAB_PANEL_ITEM_BODY_reports");
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The remaining closes unwind, in reverse order, the tab panel body, the reports div, the
    // centre div, the wrapper and the outer statisticPanel div.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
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
   * Builds the component tree without output, creating the same two children in the same order as
   * renderTemplate. Here the standalone fallback uses the parameter constructor, and no ref names
   * are set.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap<>();
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "Telemetry";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      // A reused child only gets new parameters. A new one gets this component as its parent, and
      // either way it is then registered under its template name.
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new Telemetry_RootHtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new Telemetry_RootHtmlTemplateComponent(childTemplateParameters);
    }
    // Recurses so that the child's own children are built before the next sibling.
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    Map<String, Object> childTemplateParameters1 = new StringHashMap<>();
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (currentTemplateComponent1 != null) {
      String childTemplateName = "BrowserUsageReport";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 != null) {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      } else {
        childTemplateComponent1 = new BrowserUsageReport_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
      }
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    } else {
      childTemplateComponent1 = new BrowserUsageReport_HtmlTemplateComponent(childTemplateParameters1);
    }
    // Builds the second child's tree in the same way, after the Telemetry subtree is complete.
    TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
  }

  /**
   * No bindings to populate.
   */
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = templateActionController;
    // When an action controller is attached, an empty map is returned and the superclass default
    // is skipped.
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap<>();
      return rootMap;
    }
    return super.initTemplateParameters();
  }

  /**
   * Returns a previously built child named templateName when there is a current component and one
   * exists. Otherwise it creates a new one, nested under the current component, or standalone
   * under the fixed name "Statistics". In every case the given parameters replace the component's
   * parameters.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new Statistics_RootHtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new Statistics_RootHtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
