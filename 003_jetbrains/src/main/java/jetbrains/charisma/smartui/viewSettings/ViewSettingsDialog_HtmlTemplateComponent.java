/*
 * Renders and drives a modal settings dialog with two tabs, one for visibility and one for
 * sorting, and hands the edited sort list back to a caller-supplied callback. A caller opens it
 * through showDlg(), which splits the query's sort list, stores the values in this component's
 * template parameters and variables, pushes them into any child panels already built, and then
 * queues refresh, load and show commands. renderTemplate() and doBuildComponentTree() read those
 * stored values to create or reuse the VisibilityPanel and SortPanel children. save() commits the
 * transient session and calls the stored callback, and cancel() aborts it and unloads the dialog.
 * All three entry points run inside the executor created by createExecutor().
 */
package jetbrains.charisma.smartui.viewSettings;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientStoreSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.parser.search.CustomOrderSort;
import jetbrains.charisma.smartui.parser.search.FieldSort;
import jetbrains.charisma.smartui.parser.search.SortProperty;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.LongTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Every rendered id, refresh target and child lookup is keyed by the labels "viewSettingsDlg",
 * "getFocus", "closeViewSettingsDlg", "settingsTabPanel", "saveViewSettings",
 * "cancelViewSettings", "VisibilityPanel" and "SortPanel", so renaming one in the markup also
 * requires renaming it in the handlers and lookups.
 */
public class ViewSettingsDialog_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Creates the dialog as a child of another template component with no action controller, under
   * the given name and with initial parameters.
   */
  public ViewSettingsDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super((TemplateActionController)null, parentTemplateComponent, templateName, templateParameters);
  }
  
  public ViewSettingsDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super((TemplateActionController)null, parentTemplateComponent, templateName);
  }
  
  public ViewSettingsDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, (TemplateComponent)null, templateName, templateParameters);
  }
  
  public ViewSettingsDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With no parent or name supplied, the template name defaults to "ViewSettingsDialog"; this is
   * the constructor used by getTemplateComponent() and by the renderers of other components when
   * none is current.
   */
  public ViewSettingsDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super((TemplateActionController)null, (TemplateComponent)null, "ViewSettingsDialog", templateParameters);
  }
    
  /**
   * Same as the map constructor but leaves the parameters to be set later, as
   * getTemplateComponent() does right after constructing.
   */
  public ViewSettingsDialog_HtmlTemplateComponent() {
    super((TemplateActionController)null, (TemplateComponent)null, "ViewSettingsDialog");
  }

  /**
   * Binds browser events to the three public actions; the Save and Cancel buttons emit click
   * events, while the methodCall_ paths let the client call showDlg, save and cancel by name.
   */
  @Override
  protected void initEventHandlers() {
    // The widget name must equal the label used for the Save button's id and cn in
    // renderTemplate(), otherwise the click event path would not match.
    addEventHandler(new TemplateEventHandler(this.getWidget("saveViewSettings").getEventName("click"), (_FunctionTypes._void_P0_E0)(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ViewSettingsDialog_HtmlTemplateComponent.this.save();
      }
    }
    )));
    // Cancel button click runs the same cancel() as the methodCall_cancel path, so both undo the
    // session's changes and hide the dialog.
    addEventHandler(new TemplateEventHandler(this.getWidget("cancelViewSettings").getEventName("click"), (_FunctionTypes._void_P0_E0)(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ViewSettingsDialog_HtmlTemplateComponent.this.cancel();
      }
    }
    )));
    // Remote call to showDlg. The parameters are passed as received.
    addEventHandler(new TemplateEventHandler(ViewSettingsDialog_HtmlTemplateComponent.this.getEventPath("methodCall_showDlg")) {
      @Override
      public void handle() {
        ViewSettingsDialog_HtmlTemplateComponent.this.showDlg(ControllerOperations.getEventParameter("__param__type", SettingsType.class), ControllerOperations.getEventParameter("__param__searchRequest", Entity.class), ControllerOperations.getEventParameter("__param__filterData", FilterData.class), ControllerOperations.getEventParameter("__param__onSave", _FunctionTypes._void_P2_E0.class));
      }
    });
    // Remote save takes no parameters; it relies on onSave and sortProperties stored earlier by
    // showDlg().
    addEventHandler(new TemplateEventHandler(ViewSettingsDialog_HtmlTemplateComponent.this.getEventPath("methodCall_save")) {
      @Override
      public void handle() {
        ViewSettingsDialog_HtmlTemplateComponent.this.save();
      }
    });
    addEventHandler(new TemplateEventHandler(ViewSettingsDialog_HtmlTemplateComponent.this.getEventPath("methodCall_cancel")) {
      @Override
      public void handle() {
        ViewSettingsDialog_HtmlTemplateComponent.this.cancel();
      }
    });
  }

  /**
   * The executor created here is the one read as this.executor at the start of showDlg(), save()
   * and cancel() to decide whether they open their own transaction.
   */
  @Override
  protected void createExecutor() {
    this.executor = new LongTransactionExecutor();
  }

  @Override
  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  /**
   * Writes the dialog markup; the two tab bodies are written into a content block and placed into
   * the tab content area later, and both child panels are created or reused while rendering.
   */
  @Override
  protected void renderTemplate(Map<String,Object> tempComponents, TBuilderContext builderContext) {
    // The id is derived from the full labeled name of "viewSettingsDlg"; it becomes the element id
    // the framework refreshes and is also the id written on the outer div below.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("viewSettingsDlg")});
    this.setRefreshElementId(id);
    // When tryRenderHidden() returns true the dialog's markup is not written at all for this pass;
    // only the refresh element id set above stays in effect.
    if(this.tryRenderHidden(tempComponents, builderContext, id)) {
      return;
    }

    // Outer panel for the whole dialog; the cn attribute carries the ref path that links this
    // markup back to the component on the client.
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("viewSettingsDlg"));
    builderContext.append("\"");
    // Each element with a cn attribute also gets the template parameter attributes, so the client
    // side can map that element back to this component's parameters.
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId() is given the candidate id and the result is HTML-escaped before being written into
    // the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("viewSettingsDlg"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel propertyVisibility jt-dialog\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Tool strip holding an empty focus anchor and a close link; both use javascript:void(0) hrefs
    // so clicking them does not navigate.
    builderContext.append("<div class=\"jt-tools\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("getFocus"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("getFocus"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialod-focus\"");
    builderContext.append(" href=\"javascript:void(0)\"></a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeViewSettingsDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeViewSettingsDlg"))));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    builderContext.append(HtmlStringUtil.html("close"));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialog-close\"");
    builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">Settings</div>");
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
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("settingsTabPanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("settingsTabPanel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(" activeTab=\"");
    // With no "tab" parameter the panel opens on tab 0, the first tab, which is Visibility. For
    // example, showDlg(SettingsType.SORT, ...) stores 1 and opens Sort.
    builderContext.append(HtmlStringUtil.html(Integer.valueOf(((Integer)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("tab")) == null ? 0 : ((Integer)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("tab")).intValue())));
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
    builderContext.append("<td class=\"jt-tabpanel-item\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">Visibility</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    // Markup between startContentBlock and endContentBlock is collected under this key instead of
    // being written in place; both tabs use the same key, so their bodies are gathered in tab
    // order and emitted at addContentPlaceholder further down.
    builderContext.startContentBlock("__TAB_PANEL_ITEM_BODY_" + "settingsTabPanel");
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-inactive\">");
    // Parameters for the Visibility child are rebuilt on every render from the current component's
    // state, so a value changed by showDlg() reaches the child on the next refresh.
    Map<String, Object> tempVar_channelVisibility = new StringHashMap<>();
    tempVar_channelVisibility.put("searchRequest", (Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("searchRequest"));
    tempVar_channelVisibility.put("contextProjects", (Iterable<Entity>)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("contextProjects"));
    // The child is looked up among the components of the previous render first, so a panel that
    // already exists keeps its own state and only gets new parameters.
    TemplateComponent tempVar_channelVisibilityChild = null;
    TemplateComponent tempVar_channelVisibilityParent = builderContext.getCurrentTemplateComponent();
    if(tempVar_channelVisibilityParent != null) {
      String tempVar_channelVisibilityChildName = "VisibilityPanel";
      // getOldChildTemplateComponent returns null the first time the dialog is rendered, which
      // makes the branch below construct a new VisibilityPanel under the name "VisibilityPanel".
      tempVar_channelVisibilityChild = builderContext.getOldChildTemplateComponent(tempVar_channelVisibilityChildName);
      if(tempVar_channelVisibilityChild == null) {
        tempVar_channelVisibilityChild = (TemplateComponent)(new VisibilityPanel_HtmlTemplateComponent(tempVar_channelVisibilityParent, tempVar_channelVisibilityChildName, tempVar_channelVisibility));
      } else {
        // Replacing the parameter map of a reused child is what carries a new searchRequest or
        // project list into an already built panel.
        tempVar_channelVisibilityChild.setTemplateParameters(tempVar_channelVisibility);
      }
    } else {
      // With no current component there is no parent to attach to, so a detached panel is created
      // and given the parameters directly.
      tempVar_channelVisibilityChild = (TemplateComponent)(new VisibilityPanel_HtmlTemplateComponent());
      tempVar_channelVisibilityChild.setTemplateParameters(tempVar_channelVisibility);
    }

    // The ref name ties the child's markup to this dialog's ref path; the same literal is used as
    // the child name above.
    tempVar_channelVisibilityChild.setRefName("VisibilityPanel");
    tempVar_channelVisibilityParent = builderContext.getCurrentTemplateComponent();
    // Registering the child under its template name is what lets showDlg() and save() later find
    // it through getChildrenTemplateComponents(this).get("SortPanel") or get("VisibilityPanel").
    if(tempVar_channelVisibilityParent != null) {
      tempVar_channelVisibilityParent.addChildTemplateComponent(tempVar_channelVisibilityChild.getTemplateName(), tempVar_channelVisibilityChild);
    }
    // The child writes its own markup into the content block currently open, inside the inactive
    // wrapper div.
    TemplateComponent.buildTemplateComponent(tempVar_channelVisibilityChild, builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // Closes the Visibility body; the separator cell and the Sort header that follow go back into
    // the navigation row.
    builderContext.endContentBlock();
    builderContext.appendIndent();
    builderContext.append("<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td class=\"jt-tabpanel-item\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">Sort</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    // Second body under the same key, so the Sort body is placed after the Visibility body,
    // matching tab index 1 in activeTab.
    builderContext.startContentBlock("__TAB_PANEL_ITEM_BODY_" + "settingsTabPanel");
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-inactive\">");
    Map<String, Object> tempVar_channelSort = new StringHashMap<>();
    // The Sort tab receives the sort list from the template parameters, while the Visibility tab
    // receives searchRequest from the template variables. This matches where showDlg() stores
    // them.
    tempVar_channelSort.put("sortProperties", (List<FieldSort>)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("sortProperties"));
    // hasCustomOrder is passed through as a boxed Boolean and may be null if showDlg() has not run
    // yet; the Sort child receives it as is.
    tempVar_channelSort.put("hasCustomOrder", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("hasCustomOrder"));
    TemplateComponent tempVar_channelSortChild = null;
    TemplateComponent tempVar_channelSortParent = builderContext.getCurrentTemplateComponent();
    if(tempVar_channelSortParent != null) {
      String tempVar_channelSortChildName = "SortPanel";
      // Same reuse rule as for the Visibility child: reuse the previous SortPanel if present,
      // otherwise construct one named "SortPanel".
      tempVar_channelSortChild = builderContext.getOldChildTemplateComponent(tempVar_channelSortChildName);
      if(tempVar_channelSortChild == null) {
        tempVar_channelSortChild = (TemplateComponent)(new SortPanel_HtmlTemplateComponent(tempVar_channelSortParent, tempVar_channelSortChildName, tempVar_channelSort));
      } else {
        tempVar_channelSortChild.setTemplateParameters(tempVar_channelSort);
      }
    } else {
      tempVar_channelSortChild = (TemplateComponent)(new SortPanel_HtmlTemplateComponent());
      tempVar_channelSortChild.setTemplateParameters(tempVar_channelSort);
    }

    tempVar_channelSortChild.setRefName("SortPanel");
    tempVar_channelSortParent = builderContext.getCurrentTemplateComponent();
    if(tempVar_channelSortParent != null) {
      tempVar_channelSortParent.addChildTemplateComponent(tempVar_channelSortChild.getTemplateName(), tempVar_channelSortChild);
    }
    // Builds the SortPanel's markup inside the second tab body block.
    TemplateComponent.buildTemplateComponent(tempVar_channelSortChild, builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    builderContext.appendIndent();
    builderContext.append("<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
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
    // Emits the tab bodies collected under the key into the content div, after the navigation
    // table has been closed.
    builderContext.addContentPlaceholder("__TAB_PANEL_ITEM_BODY_" + "settingsTabPanel");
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
    builderContext.appendIndent();
    // Footer with Save and Cancel; their ids and cn values must match the widget names looked up
    // in initEventHandlers().
    builderContext.append("<div class=\"jt-bl-south\" style=\"text-align: right\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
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
    builderContext.appendIndent();
    // The default button styling marks Save as the primary action of the dialog.
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("saveViewSettings"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("saveViewSettings"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button jt-button-default\"");
    builderContext.append(">Save</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancelViewSettings"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancelViewSettings"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">Cancel</button>");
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
   * Builds the same two children as renderTemplate() without writing markup, so the child
   * parameter maps here must be kept identical to the ones built there.
   */
  @Override
  protected void doBuildComponentTree(Map<String, Object> entityComponent, TBuilderContext builderContext) {
    Map<String, Object> tempVar_channelVisibility = new StringHashMap<>();
    tempVar_channelVisibility.put("searchRequest", (Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("searchRequest"));
    tempVar_channelVisibility.put("contextProjects", (Iterable<Entity>)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("contextProjects"));

    // When a current component exists, the child is reused or created and added to it; unlike
    // renderTemplate(), a detached child here is created through the map constructor and is not
    // registered anywhere.
    TemplateComponent channelVisibility = builderContext.getCurrentTemplateComponent();
    TemplateComponent visibilityChild;
    if (channelVisibility != null) {
      String nameString = "VisibilityPanel";
      visibilityChild = builderContext.getOldChildTemplateComponent(nameString);
      if (visibilityChild != null) {
        visibilityChild.setTemplateParameters(tempVar_channelVisibility);
      } else {
        visibilityChild = (new VisibilityPanel_HtmlTemplateComponent(channelVisibility, nameString, tempVar_channelVisibility));
      }
      channelVisibility.addChildTemplateComponent(visibilityChild.getTemplateName(), visibilityChild);
    } else {
      visibilityChild = (new VisibilityPanel_HtmlTemplateComponent(tempVar_channelVisibility));
    }
    // Recurses into the Visibility child so its own subcomponents are built before the Sort child
    // is set up.
    TemplateComponent.buildComponentTree(visibilityChild, builderContext);
    // Sort parameters are read again from the current component, the same sources renderTemplate()
    // uses.
    Map<String, Object> tempVar_channelSort = new StringHashMap<>();
    tempVar_channelSort.put("sortProperties", (List<FieldSort>)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("sortProperties"));
    tempVar_channelSort.put("hasCustomOrder", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("hasCustomOrder"));

    TemplateComponent channelSort = builderContext.getCurrentTemplateComponent();
    TemplateComponent sortChild;
    if (channelSort != null) {
      String nameInString = "SortPanel";
      sortChild = builderContext.getOldChildTemplateComponent(nameInString);
      if (sortChild != null) {
        sortChild.setTemplateParameters(tempVar_channelSort);
      } else {
        sortChild = (new SortPanel_HtmlTemplateComponent(channelSort, nameInString, tempVar_channelSort));
      }
      channelSort.addChildTemplateComponent(sortChild.getTemplateName(), sortChild);
    } else {
      sortChild = (new SortPanel_HtmlTemplateComponent(tempVar_channelSort));
    }
    // Recurses into the Sort child, the last of the two children built here.
    TemplateComponent.buildComponentTree(sortChild, builderContext);
  }

  /**
   * No bindings are populated here; the values the children edit are read directly from the
   * template parameters by save().
   */
  @Override
  protected void doPopulateBindings(Map<String, Object> tempComponents, PopulateParameters populateParameters) {
  }

  /**
   * Opens the dialog on the requested tab for one query; filterData must be non-null, since its
   * sort list and context are both read, and onSave is called later by save() with the edited
   * field sorts and the SortPanel's custom order removed flag.
   */
  public void showDlg(SettingsType type, Entity searchRequest, FilterData filterData, _FunctionTypes._void_P2_E0<Iterable<FieldSort>, Boolean> onSave) {
    // A thread session that belongs to this executor means the call is already inside a
    // transaction, which is then reused and neither started nor ended here.
    ITransactionExecutor executor = this.executor;
    TransientStoreSession session = executor.getThreadSession();
    boolean startSession = false;
    // open an own transaction unless the thread already runs in this executor's session
    if(session == null || session != executor.getSession()) {
      // prolog() supplies the session that the finally block later hands back to epilog();
      // startSession records that this call owns it.
      session = executor.prolog();
      startSession = true;
    }
    try {
      if(startSession) {
        executor.start();
      }
      // The render code reads "tab", the sort list and the context projects from the template
      // parameters and "searchRequest" from the template variables, so each value must go into
      // the same map the renderer reads. onSave is kept only here and is read by save(). The sort
      // panel edits a copy of the field sorts of the current query.
      List<FieldSort> sortProperties = new ArrayList<FieldSort>();
      boolean hasCustomOrder = false;
      // Field sorts are copied into a new list and a custom order entry only sets a flag; any
      // other sort kind is dropped. For example a sort of [FieldSort A, CustomOrderSort, FieldSort
      // B] gives sortProperties [A, B] and hasCustomOrder true.
      for (SortProperty sortProperty : filterData.getSort()) {
        if (sortProperty instanceof FieldSort) {
          sortProperties.add((FieldSort) sortProperty);
        } else if (sortProperty instanceof CustomOrderSort) {
          hasCustomOrder = true;
        }
      }
      // onSave and type go into the template variables rather than the parameters, so they are not
      // passed to the child panels by the renderers.
      this.getTemplateVariables().put("onSave", onSave);
      this.getTemplateVariables().put("type", type);
      // The tab index is 1 only for SettingsType.SORT; every other type opens tab 0.
      this.getTemplateParameters().put("tab", (type == SettingsType.SORT ? 1 : 0));
      this.getTemplateVariables().put("searchRequest", searchRequest);
      this.getTemplateParameters().put("filterData", filterData);
      this.getTemplateParameters().put("sortProperties", sortProperties);
      this.getTemplateParameters().put("hasCustomOrder", hasCustomOrder);
      this.getTemplateParameters().put("contextProjects", filterData.getContext().getContextProjects());
      // If the Sort panel was already built by an earlier opening, it is updated here because the
      // next render reuses it; the lookup returns null the first time and the panel then gets its
      // values from the parameters stored above.
      SortPanel_HtmlTemplateComponent channelSort = (SortPanel_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("SortPanel");
      if(channelSort != null) {
        channelSort.getTemplateParameters().put("sortProperties", sortProperties);
        channelSort.getTemplateParameters().put("hasCustomOrder", hasCustomOrder);
        // Clears the panel's custom order removed flag, so a removal made in an earlier opening of
        // the dialog is not reported again by save().
        SortPanel_HtmlTemplateComponent.set$CustomOrderRemoved(channelSort, false);
      }

      // Same update for the Visibility panel so the reused child shows the new query and project
      // list.
      VisibilityPanel_HtmlTemplateComponent channelVisibility = (VisibilityPanel_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("VisibilityPanel");
      if(channelVisibility != null) {
        channelVisibility.getTemplateParameters().put("searchRequest", searchRequest);
        channelVisibility.getTemplateParameters().put("contextProjects", filterData.getContext().getContextProjects());
      }

      // Queues a refresh and a load of this component and then makes the dialog widget visible;
      // the commands go out in the order added.
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
      Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
      Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("viewSettingsDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("viewSettingsDlg")).getWidgetId(), true));
    } catch (Throwable ex) {
      if(startSession) {
        executor.handleException(ex);
        throw new DoNothingException();
      } else {
        if(ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        }

        throw new RuntimeException(ex);
      }
    } finally {
      // epilog() runs only for a session opened by this call, also after a failure, so a joined
      // outer transaction is left for its owner to close.
      if(startSession) {
        executor.epilog(session);
      }
    }
  }

  /**
   * Applies the dialog's edits; it depends on showDlg() having stored onSave and the
   * sortProperties list that the Sort panel edits.
   */
  public void save() {
    ITransactionExecutor executor = this.executor;
    TransientStoreSession session = executor.getThreadSession();
    boolean startSession = false;
    // Same join-or-open rule as showDlg(): an outer transaction of this executor is reused,
    // otherwise this call opens and later closes its own.
    if(session == null || session != executor.getSession()) {
      session = executor.prolog();
      startSession = true;
    }

    try {
      if(startSession) {
        executor.start();
      }

      // onSave is stored only by showDlg(). Without it, invoke() throws a NullPointerException,
      // which goes through the catch below. The commit happens before the dialog is hidden and
      // before the callback runs, so the callback sees the saved state. The sort list is handed
      // over whenever the sort panel exists, whichever tab was open; null tells that there is none.
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      // The hide command is only queued here, so it is sent with the response after the callback
      // below has also run.
      Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("viewSettingsDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("viewSettingsDlg")).getWidgetId(), false));
      SortPanel_HtmlTemplateComponent channelSort = (SortPanel_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("SortPanel");
      // The flag is true only when a SortPanel child has been registered, which happens during
      // rendering or tree building; the custom order removed value is read from that same child.
      boolean sort = channelSort != null;
      ((_FunctionTypes._void_P2_E0<Iterable<FieldSort>, Boolean>)this.getTemplateVariables().get("onSave")).invoke((sort ? (List<FieldSort>)this.getTemplateParameters().get("sortProperties") : null), SortPanel_HtmlTemplateComponent.get$CustomOrderRemoved(channelSort));
    } catch (Throwable ex) {
      // Failure handling matches showDlg(): an owned session reports through the executor and ends
      // with DoNothingException, a joined one rethrows to the caller.
      if(startSession) {
        executor.handleException(ex);
        throw new DoNothingException();
      } else {
        if(ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        }

        throw new RuntimeException(ex);
      }
    } finally {
      if(startSession) {
        executor.epilog(session);
      }
    }
  }

  /**
   * Discards whatever the dialog changed in the current transient session and closes the dialog
   * without calling onSave.
   */
  public void cancel() {
    ITransactionExecutor executor = this.executor;
    TransientStoreSession session = executor.getThreadSession();
    boolean startSession = false;
    // Joins an outer session of this executor if one is running on the thread, otherwise opens its
    // own for the abort below.
    if(session == null || session != executor.getSession()) {
      session = executor.prolog();
      startSession = true;
    }

    try {
      if(startSession) {
        executor.start();
      }

      // The abort runs first, so the unload and hide that follow are queued even though the
      // session's changes are already dropped.
      DnqUtils.getCurrentTransientSession().intermediateAbort();
      // Unlike save(), cancel also unloads the component, so the next showDlg() queues a new load
      // after its refresh.
      Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
      // Hides the dialog widget, the same widget showDlg() made visible.
      Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("viewSettingsDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("viewSettingsDlg")).getWidgetId(), false));
    } catch (Throwable ex) {
      // Failure handling is the same as in save() and showDlg().
      if(startSession) {
        executor.handleException(ex);
        throw new DoNothingException();
      } else {
        if(ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        }

        throw new RuntimeException(ex);
      }
    } finally {
      if(startSession) {
        executor.epilog(session);
      }
    }
  }

  /**
   * Returns the dialog component for use inside another template, reusing the one kept from the
   * previous render under templateName when it exists.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent tc;
    TemplateComponent parent = builderContext.getCurrentTemplateComponent();
    if(parent != null) {
      // A parent is present, so the earlier child with this name is reused, keeping its template
      // variables such as onSave across renders.
      tc = builderContext.getOldChildTemplateComponent(templateName);
      if(tc == null) {
        tc = new ViewSettingsDialog_HtmlTemplateComponent(parent, templateName);
      }
    } else {
      tc = new ViewSettingsDialog_HtmlTemplateComponent();
    }

    // Parameters are replaced on both new and reused components, so a reused dialog takes the
    // caller's map in place of whatever showDlg() had put into its old one.
    tc.setTemplateParameters(templateParameters);
    return tc;
  }
}
