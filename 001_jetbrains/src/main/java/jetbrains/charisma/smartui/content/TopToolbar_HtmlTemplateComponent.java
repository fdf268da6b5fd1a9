/*
 * Renders the issue-list top toolbar as nested HTML into a TBuilderContext. onEnter runs first and
 * fills in missing boolean parameters. renderTemplate then writes the wrapper and button markup
 * and embeds two child components: a view-mode selector named "vm" and, for users with command
 * access, a commands part named "c". It queues JavaScript that attaches a localized tooltip to
 * each button in the "__JAVASCRIPT_CONTENT__" block. doBuildComponentTree creates the same two
 * children without writing markup, so both paths must choose children the same way. The tooltip
 * getters and hasResults read shared template parameters and beans from ServiceLocator.
 */
package jetbrains.charisma.smartui.content;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.plugins.IssueActionsProviders;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.imageTool.stateful.AttachActions_HtmlTemplateComponent;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class TopToolbar_HtmlTemplateComponent extends TemplateComponent {

  /**
   * The constructors differ only in which of controller, parent and name they pass. The map-only
   * and no-argument forms use the fixed template name "TopToolbar" with no controller and no
   * parent.
   */
  public TopToolbar_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public TopToolbar_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public TopToolbar_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public TopToolbar_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public TopToolbar_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "TopToolbar", templateParameters);
  }
  public TopToolbar_HtmlTemplateComponent() {
    super(null, null, "TopToolbar");
  }

  /**
   * Replaces a missing (null) "hasNewIssues" or "asLinks" with false and leaves explicit values
   * alone. Rendering and hasResults cast these parameters to Boolean and unbox them, so a null
   * would throw NullPointerException there.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("hasNewIssues") == null) {
      getTemplateParameters().put("hasNewIssues", false);
    }
    if (getTemplateParameters().get("asLinks") == null) {
      getTemplateParameters().put("asLinks", false);
    }
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The refresh element id comes from the request parameter "topToolbarWrapper". If
    // tryRenderHidden reports true, the method returns before writing any markup.
    String id = ParameterUtil.getParameterString("topToolbarWrapper");
    this.setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("topToolbarWrapper")));
    builderContext.append("\"");
    builderContext.append(" class=\"");
    builderContext.append("yt-toolbar issues-toolbar ");
        // Reads the current user's profile flag "propertiesOnTheLeft" and unboxes it directly.
        // When it is true, "toolbar_left-pos" is appended to the wrapper's class list.
        if ((Boolean)PrimitiveAssociationSemantics.get(((Entity)AssociationSemantics.getToOne(CurrentUserResidence.getResident(), "profile")), "propertiesOnTheLeft", Boolean.class, null)) {
          builderContext.append("toolbar_left-pos");
        }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<!--DO NOT REMOVE topToolbar parent DIV-->");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The "cn" attribute carries this component's ref path for "topToolbar". The id is checked
    // through checkId and HTML-escaped, a pattern repeated for every named widget below.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("topToolbar"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("topToolbar"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"");
    builderContext.append("issues-toolbar_r ");
        // Guest users get the extra "issues-toolbar_r_guest" class on the right-hand container.
        if (((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident())) {
          builderContext.append("issues-toolbar_r_guest");
        }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"");
    builderContext.append("btn-group");
    builderContext.append("\"");
    builderContext.append(">");
    // Parameters for the "vm" child are copied from this component's own map. "asLinks" is
    // non-null here because onEnter has already defaulted it.
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("searchRequest", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"));
    childTemplateParameters.put("asLinks", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("asLinks"));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    // When a current component exists, a child kept from an earlier render under the name "vm" is
    // reused and given the fresh parameters; otherwise a new selector is built with this component
    // as parent. With no current component, a detached selector is built with null controller,
    // parent and name.
    if (currentTemplateComponent != null) {
      String childTemplateName = "vm";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new ViewModeSelect_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      childTemplateComponent = new ViewModeSelect_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    // The ref name is set on both the reused and the new child. It is then registered with the
    // current component and built into the same builder, so its markup lands inside the
    // "btn-group" div opened just above.
    childTemplateComponent.setRefName("vm");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"");
    builderContext.append("ring-btn-group");
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
        // The edit button and its tooltip script are emitted only when the current user holds
        // Permission.UPDATE_ISSUE.
        if (((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.UPDATE_ISSUE, CurrentUserResidence.getResident())) {
          builderContext.appendIndent();
          builderContext.append("<button");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editIssueLink"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editIssueLink"))));
          builderContext.append("\"");
          builderContext.append(" class=\"");
          builderContext.append("jt-button edit-issue-btn ring-btn ");
                // "asLinks" selects exactly one of two classes. With asLinks false the class
                // attribute becomes "jt-button edit-issue-btn ring-btn  btn_wide", and with true
                // it becomes "jt-button edit-issue-btn ring-btn yt-btn_as-link ". The print and
                // settings buttons repeat the same switch.
                if ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("asLinks")) {
                  builderContext.append("yt-btn_as-link");
                }
          builderContext.append(" ");
                if (!((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("asLinks"))) {
                  builderContext.append("btn_wide");
                }
          builderContext.append("\"");
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<span");
          builderContext.append(" class=\"");
          builderContext.append("sb-toolbar-ico sb-edit-ico font-icon icon-pen2");
          builderContext.append("\"");
          builderContext.append(">");
          builderContext.append("</span>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</button>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.appendNewLine();
          // The tooltip script goes into the separate "__JAVASCRIPT_CONTENT__" block, not inline
          // with the markup. Both the widget id and the localized text pass through
          // JsStringUtil.stringLiteral before being placed between the quotes.
          builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
          builderContext.appendIndent();
          builderContext.append("new charisma.smartui.Tooltip($(cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "editIssueLink"))));
          builderContext.append("\", [])), \"");
          // The cast assumes the builder's current component is a TopToolbar_HtmlTemplateComponent
          // while this template renders; any other type would throw ClassCastException.
          builderContext.append(JsStringUtil.stringLiteral(((TopToolbar_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getEditIssueTooltip()));
          builderContext.append("\");");
          builderContext.appendNewLine();
          builderContext.endContentBlock();
        }
    // The print button has no permission check and always appears, unlike the edit button.
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("printIssues"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("printIssues"))));
    builderContext.append("\"");
    builderContext.append(" class=\"");
    builderContext.append("jt-button ring-btn ");
        if ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("asLinks")) {
          builderContext.append("yt-btn_as-link");
        }
    builderContext.append(" ");
        if (!((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("asLinks"))) {
          builderContext.append("btn_wide");
        }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" class=\"");
    builderContext.append("sb-toolbar-ico print font-icon icon-print");
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.append("</span>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</button>");
    builderContext.appendNewLine();
    // Closes the "ring-btn-group" holding the edit and print buttons. The settings button follows
    // in its own group marked "btn-group_last".
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"");
    builderContext.append("ring-btn-group btn-group_last");
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("viewSettings"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("viewSettings"))));
    builderContext.append("\"");
    builderContext.append(" class=\"");
    builderContext.append("jt-button ring-btn ");
        if ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("asLinks")) {
          builderContext.append("yt-btn_as-link");
        }
    builderContext.append(" ");
        if (!((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("asLinks"))) {
          builderContext.append("btn_wide");
        }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" class=\"");
    builderContext.append("sb-toolbar-ico sb-settings-ico font-icon icon-cog");
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.append("</span>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // The print and settings tooltips are queued together after both buttons are written and,
    // unlike the edit tooltip, without any condition.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("new charisma.smartui.Tooltip($(cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "printIssues"))));
    builderContext.append("\", [])), \"");
    builderContext.append(JsStringUtil.stringLiteral(((TopToolbar_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getPrintTooltip()));
    builderContext.append("\");");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("new charisma.smartui.Tooltip($(cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "viewSettings"))));
    builderContext.append("\", [])), \"");
    builderContext.append(JsStringUtil.stringLiteral(((TopToolbar_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getVisibilitySettingsTooltip()));
    builderContext.append("\");");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    // Closes the "issues-toolbar_r" container. The select-all checkbox and commands part that
    // follow sit directly inside the "topToolbar" div.
    builderContext.append("</div>");
    builderContext.appendNewLine();
        // The select-all checkbox is rendered only for users for whom hasAccessToCommands returns
        // true. The commands child below is guarded by the same check.
        if (((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasAccessToCommands(CurrentUserResidence.getResident())) {
          builderContext.appendIndent();
          builderContext.append("<span");
          builderContext.append(" class=\"");
          builderContext.append("selectAll");
          builderContext.append("\"");
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<input");
          builderContext.append(" name=\"");
          builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectAllCheckbox"), false)));
          builderContext.append("\"");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectAllCheckbox"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectAllCheckbox"))));
          builderContext.append("\"");
                // The checkbox is disabled when hasResults is false, that is when the filter
                // reports no results and "hasNewIssues" is false.
                if (!(((TopToolbar_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).hasResults())) {
                  builderContext.append(" disabled=\"true\"");
                }
          builderContext.append(" class=\"");
          builderContext.append("jt-input\"");
          builderContext.append(" type=\"");
          builderContext.append("checkbox");
          builderContext.append("\"");
                // Registers an InputValue defaulting to false with the posted value for
                // "selectAllCheckbox". The checked attribute is written only when the registered
                // value converts to true through InputUtil.toBoolean.
                if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(false), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectAllCheckbox"), false), false))) {
                  builderContext.append(" checked=\"checked\"");
                }
          builderContext.append("/>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<span");
          builderContext.append(" class=\"");
          builderContext.append("jt-custom-checkbox\"");
          builderContext.append(">");
          builderContext.append("<span>");
          builderContext.append("</span>");
          builderContext.append("</span>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</span>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.appendNewLine();
          builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
          builderContext.appendIndent();
          builderContext.append("new charisma.smartui.Tooltip($(cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "selectAllCheckbox"))));
          builderContext.append("\", [])), \"");
          builderContext.append(JsStringUtil.stringLiteral(((TopToolbar_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getSelectAllIssuesTooltip()));
          builderContext.append("\");");
          builderContext.appendNewLine();
          builderContext.endContentBlock();
        }
        // Parameters for the "c" child: the actions returned by the "actionProviders" bean for all
        // Project entities, plus this component's "asLinks" and "attachActions". The actions are
        // fetched again on each render.
        if (((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasAccessToCommands(CurrentUserResidence.getResident())) {
          Map<String, Object> childTemplateParameters1 = new StringHashMap<Object>();
          childTemplateParameters1.put("actions", ((IssueActionsProviders)ServiceLocator.getBean("actionProviders")).getAllActions(QueryOperations.queryGetAll("Project")));
          childTemplateParameters1.put("asLinks", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("asLinks"));
          childTemplateParameters1.put("attachActions", (AttachActions_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachActions"));
          TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent1;
          // Reuse and registration follow the same steps as the "vm" child above, under the child
          // name "c".
          if (currentTemplateComponent2 != null) {
            String childTemplateName = "c";
            childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent1 == null) {
              childTemplateComponent1 = new CommandsToolbarPart_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
            } else {
              childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
            }
          } else {
            childTemplateComponent1 = new CommandsToolbarPart_HtmlTemplateComponent(null, null, null, childTemplateParameters1);
          }
          childTemplateComponent1.setRefName("c");
          TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent3 != null) {
            currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
          }
          TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
        }
    // Closes the "topToolbar" div and then the outer wrapper. The increaseIndent and
    // decreaseIndent calls stay balanced with those opened at the top.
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
   * Builds the component tree without writing HTML. It must create the same children under the
   * same names ("vm" always, "c" only with command access) that renderTemplate embeds, or the tree
   * and the markup would hold different components.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("searchRequest", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"));
    childTemplateParameters.put("asLinks", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("asLinks"));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    // A reused child gets the new parameters and a missing one is created with this component as
    // parent. Either way it is registered under its template name before its own subtree is built.
    if (currentTemplateComponent != null) {
      String childTemplateName = "vm";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new ViewModeSelect_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // With no current component, a detached selector is created from the parameters alone and is
      // not registered anywhere.
      childTemplateComponent = new ViewModeSelect_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        // The same hasAccessToCommands check decides whether the commands child is part of the
        // tree. Its parameters are gathered the same way as in renderTemplate.
        if (((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasAccessToCommands(CurrentUserResidence.getResident())) {
          Map<String, Object> childTemplateParameters1 = new StringHashMap<Object>();
          childTemplateParameters1.put("actions", ((IssueActionsProviders)ServiceLocator.getBean("actionProviders")).getAllActions(QueryOperations.queryGetAll("Project")));
          childTemplateParameters1.put("asLinks", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("asLinks"));
          childTemplateParameters1.put("attachActions", (AttachActions_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachActions"));
          TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent1;
          if (currentTemplateComponent1 != null) {
            String childTemplateName = "c";
            childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent1 != null) {
              childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
            } else {
              childTemplateComponent1 = new CommandsToolbarPart_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
            }
            currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
          } else {
            childTemplateComponent1 = new CommandsToolbarPart_HtmlTemplateComponent(childTemplateParameters1);
          }
          // Recurses so the commands part can add its own children to the tree.
          TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
        }
  }

  /**
   * True when the "filterData" parameter reports results or "hasNewIssues" is true. "filterData"
   * must be present, because it is dereferenced first and is not defaulted by onEnter. The ||
   * short-circuits, so "hasNewIssues" is read only when the filter reports no results.
   */
  public boolean hasResults() {
    return ((FilterData)getTemplateParameters().get("filterData")).hasResults() || (Boolean)getTemplateParameters().get("hasNewIssues");
  }

  /**
   * The localized message takes one argument: the display form of the keystroke registered as
   * "SelectAll" in the "keyContainer" bean, which fills the {shortcut} placeholder of the key.
   */
  public String getSelectAllIssuesTooltip() {
    return ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("TopToolbar.Select_all_issues_{shortcut}", new Object[]{((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("SelectAll").getPresentation()});
  }

  /**
   * Plain localized text with no arguments, looked up through the "localizer" bean on every call.
   */
  public String getVisibilitySettingsTooltip() {
    return ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("TopToolbar.Visibility_settings");
  }

  /**
   * Plain localized text with no arguments, used for the print button's tooltip.
   */
  public String getPrintTooltip() {
    return ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("TopToolbar.Print_issues");
  }

  /**
   * Works like the select-all tooltip, but fills {shortcut} with the display form of the
   * "EditIssue" keystroke.
   */
  public String getEditIssueTooltip() {
    return ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("TopToolbar.Edit_issue_{shortcut}", new Object[]{((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("EditIssue").getPresentation()});
  }
}
