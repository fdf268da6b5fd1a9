/*
 * Renders a user profile's tab panel and re-sends a single tab body when the client activates a
 * tab. initTemplateProperties fills visibleTabs, and every later step refers to a tab by its
 * position in that list; renderTemplate and doBuildComponentTree walk it in the same order. The
 * tab at position 0 gets a general settings component named "gst" as its body. Each later tab gets
 * a component created from the tab's own template name and named from "ut" and its index.
 * Rendering writes one header cell per tab into a navigation table and sends each body into a
 * content block that is emitted inside the content div. The tabactivate handler stores the chosen
 * tab's id in "tabId" and returns the "ut" child for that index.
 */
package jetbrains.charisma.user.profile;

import java.util.List;
import java.util.Map;

import jetbrains.charisma.plugins.UserTab;
import jetbrains.charisma.plugins.UserTabs;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class UserTabs_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Tabs to show, filtered and sorted by initTemplateProperties. A tab's position in this list is
   * the index used in child names, call params and the tabactivate "index" event parameter.
   */
  private List<UserTab> visibleTabs;

  private String generalSettingsName;
  private String filtersAndNotificationsName;

  public UserTabs_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public UserTabs_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public UserTabs_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public UserTabs_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone use with the default template name "UserTabs" and no controller or parent.
   */
  public UserTabs_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "UserTabs", templateParameters);
  }

  public UserTabs_HtmlTemplateComponent() {
    super(null, null, "UserTabs");
  }

  @Override
  protected void initEventHandlers() {
    // Bound to the "profileTabs" widget's tabactivate event; the client passes the activated tab's
    // position as the "index" event parameter.
    addEventHandler(new TemplateEventHandler(getWidget("profileTabs").getEventName("tabactivate"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The index is a position in visibleTabs, so it must follow the order in which the headers
        // were rendered. Storing the tab id in "tabId" makes the next render mark that tab through
        // the activeTab attribute. Example: with visible tabs [a, b, c], index 2 stores c's id.
        getTemplateParameters().put("tabId", ListSequence.fromList(visibleTabs).getElement((Integer) ControllerOperations.getEventParameter("index", Integer.class)).getId());
        // Finds the child registered under the name built from "ut" and the index, reloads its
        // HTML and adds it to the command response, so only that tab body goes back to the client.
        Widget.addCommandResponseSafe(TemplateComponent.getChildrenTemplateComponents(UserTabs_HtmlTemplateComponent.this).get(ParameterUtil.getParameterString("ut", ControllerOperations.getEventParameter("index", Integer.class))), HtmlTemplate.load(TemplateComponent.getChildrenTemplateComponents(UserTabs_HtmlTemplateComponent.this).get(ParameterUtil.getParameterString("ut", ControllerOperations.getEventParameter("index", Integer.class)))));
      }
    }));
  }

  @Override
  protected void initTemplateProperties() {
    // Initialize visibleTabs
    this.visibleTabs = ListSequence.fromList(((UserTabs) ServiceLocator.getBean("userTabs")).getTabs()).where(new IWhereFilter<UserTab>() {
      public boolean accept(UserTab it) {
        // Tabs whose showTab returns false are dropped and get no header, body or index.
        return it.showTab();
      }
    }).sort(new ISelector<UserTab, Comparable<?>>() {
      public Comparable<?> select(UserTab it) {
        return it.getPriority();
      }
    }, true).toListSequence();

    // Initialize generalSettingsName
    generalSettingsName = "General Settings";

    // Initialize filtersAndNotificationsName
    filtersAndNotificationsName = "Filters and Notifications";
  }

  /**
   * Runs before rendering, so the general settings child always receives a non-null
   * allowRegularUiUpdate when it copies the value from these parameters.
   */
  @Override
  protected void onEnter() {
    // Default allowRegularUiUpdate to false when it was not passed
    if (getTemplateParameters().get("allowRegularUiUpdate") == null) {
      getTemplateParameters().put("allowRegularUiUpdate", false);
    }
  }

  /**
   * Writes the outer panel div, a navigation table with a header cell and separator for each
   * visible tab, and a content div. Each tab body goes into the
   * "__TAB_PANEL_ITEM_BODY_profileTabs" content block during the loop and is emitted later at the
   * placeholder. Every increaseIndent has a matching decreaseIndent below, following the tag
   * nesting.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("profileTabs"));
    // Set before the hidden check, so the refresh target is known even when tryRenderHidden ends
    // rendering early.
    setRefreshElementId(id);
    // When tryRenderHidden handles the output, none of the panel markup below is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    // Render "div"
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("profileTabs"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("profileTabs"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(" activeTab=\"");
    // The active tab comes from the "tabId" template parameter, which the tabactivate handler
    // sets. Like every dynamic attribute here, it is HTML-escaped.
    builderContext.append(HtmlStringUtil.html((String) ((UserTabs_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("tabId")));
    builderContext.append("\" watchState=\"");
    builderContext.append(HtmlStringUtil.html("tab"));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // Render "div"
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-tabpanel-body\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // Render "div"
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-tabpanel-navigation\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // Render "table"
    builderContext.appendIndent();
    builderContext.append("<table cellspacing=\"0\" cellpadding=\"0\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // Render "tbody"
    builderContext.appendIndent();
    builderContext.append("<tbody>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // Render "tr"
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // Render "td"
    builderContext.appendIndent();
    builderContext.append("<td align=\"left\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // Render "table"
    builderContext.appendIndent();
    builderContext.append("<table cellspacing=\"0\" cellpadding=\"0\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // Render "tbody"
    builderContext.appendIndent();
    builderContext.append("<tbody>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // Render "tr"
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // The loop follows visibleTabs order, so header cells and body blocks come out in the same
    // sequence and share each tab's index.
    for (final UserTab tab : visibleTabs) {
      // indexOf finds the first equal element, so only the tab at position 0 takes the general
      // settings branch; every other tab takes the dynamic template branch.
      if (ListSequence.fromList(visibleTabs).indexOf(tab) == 0) {
        // Render "td"
        builderContext.appendIndent();
        builderContext.append("<td class=\"jt-tabpanel-item\" tabid=\"");
        // tabid carries the same id that the tabactivate handler stores in "tabId" and that is
        // written to activeTab.
        builderContext.append(HtmlStringUtil.html(tab.getId()));
        builderContext.append("\" title=\"");
        builderContext.append(HtmlStringUtil.html(tab.getTitle()));
        builderContext.append("\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // Render "div"
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-panel-title\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // Render "div"
        builderContext.appendIndent();
        builderContext.append("<div>");
        builderContext.append(HtmlStringUtil.html(tab.getTitle()));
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
        // The first tab's body is the general settings template
        builderContext.startContentBlock("__TAB_PANEL_ITEM_BODY_profileTabs");
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-panel-inactive\">");
        // The general settings child gets user, highlight and allowRegularUiUpdate from this
        // component's parameters, while the other tabs get only user.
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("user", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"));
        childTemplateParameters.put("highlight", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("highlight"));
        childTemplateParameters.put("allowRegularUiUpdate", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "gst";
          // A component kept from the previous build under "gst" is reused with fresh parameters,
          // so its state survives a re-render; a new one is created only when none exists.
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new GeneralSettingsTab_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          // Without a current component, the child is built standalone with no controller, parent
          // or name.
          childTemplateComponent = new GeneralSettingsTab_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("gst");
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          // Registering the child under its template name lets the next build find it through
          // getOldChildTemplateComponent.
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        // Writes the child's HTML into the open content block, inside the jt-panel-inactive div.
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.endContentBlock();
      } else {
        // Render "td"
        builderContext.appendIndent();
        builderContext.append("<td class=\"jt-tabpanel-item\" tabid=\"");
        builderContext.append(HtmlStringUtil.html(tab.getId()));
        builderContext.append("\" title=\"");
        builderContext.append(HtmlStringUtil.html(tab.getTitle()));
        builderContext.append("\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // Render "div"
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-panel-title\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // Render "div"
        builderContext.appendIndent();
        builderContext.append("<div>");
        builderContext.append(HtmlStringUtil.html(tab.getTitle()));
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
        // Other tabs' bodies are the tab's own dynamic template
        builderContext.startContentBlock("__TAB_PANEL_ITEM_BODY_profileTabs");
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-panel-inactive\">");
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("user", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        // The tab decides which template to instantiate, so each non-first tab can render a
        // different component.
        String childTemplateName = tab.getTemplateName();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          // The name is built from "ut" and the tab's index, and the tabactivate handler uses the
          // same pair to find this child. Example: the tab at index 2 gets the name for ("ut", 2).
          String childTemplateRefName = ParameterUtil.getParameterString("ut", ListSequence.fromList(visibleTabs).indexOf(tab));
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateRefName);
          if (childTemplateComponent == null) {
            // create resolves the template by its name and attaches the child to this component
            // under the built name.
            childTemplateComponent = TemplateComponent.create(childTemplateName, currentTemplateComponent, childTemplateRefName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          // In the standalone case, create takes only the template name, so the parameters are set
          // separately.
          childTemplateComponent = TemplateComponent.create(childTemplateName);
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        // The template is chosen at run time, so its script dependencies are added here for each
        // tab's template.
        LinkUtil.addDynamicTemplateScriptDependencies(builderContext, childTemplateName);
        childTemplateComponent.setRefName("ut");
        // The ref name "ut" plus the index as call parameter tells this child apart from the other
        // "ut" children.
        childTemplateComponent.setCallParam(ListSequence.fromList(visibleTabs).indexOf(tab));
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        new AbstractWrapper(childTemplateComponent) {
          public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
            return false;
          }
        };
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.endContentBlock();
      }
      builderContext.appendIndent();
      // A separator cell follows every tab header, the last one included.
      builderContext.append("<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
      builderContext.appendNewLine();

      // Render "javascript": re-activate the tab selected through the "tabId" URL parameter
      builderContext.appendIndent();
      builderContext.appendNewLine();
      // The script goes to the JavaScript content block rather than inline. When the page URL
      // contains "?tabId=", it calls activateTab on the profileTabs widget with that widget's own
      // activeTabIndex.
      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
      builderContext.appendIndent();
      builderContext.append("if (window.location.href.indexOf(\"?tabId=\") != -1) {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      builderContext.appendIndent();
      builderContext.append("cr.findGlobal(\"");
      // The widget id is escaped as a JavaScript string literal before it is placed inside the
      // quotes.
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "profileTabs"))));
      builderContext.append("\", []).activateTab(cr.findGlobal(\"");
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "profileTabs"))));
      builderContext.append("\", []).activeTabIndex);");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();

      builderContext.appendIndent();
      builderContext.append("}");
      builderContext.appendNewLine();
      builderContext.appendNewLine();
      builderContext.endContentBlock();
    }

    // Closes the tags opened before the loop in reverse order: row, tbody, inner table, cell, row,
    // tbody, outer table and navigation div.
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

    // Render "div"
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-tabpanel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Control "subtemplate"
    builderContext.addContentPlaceholder("__TAB_PANEL_ITEM_BODY_profileTabs");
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
   * Builds the same child components as renderTemplate without writing any HTML, using the same
   * names, ref names and parameters, so a later render finds them through
   * getOldChildTemplateComponent. If a name or parameter changes in one method but not the other,
   * render creates fresh children instead of reusing these.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    for (UserTab tab : visibleTabs) {
      // Same split as rendering: position 0 gets the general settings child and the rest get their
      // tab's template.
      if (ListSequence.fromList(visibleTabs).indexOf(tab) == 0) {
        // Declare "child"
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("user", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"));
        childTemplateParameters.put("highlight", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("highlight"));
        childTemplateParameters.put("allowRegularUiUpdate", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
        TemplateComponent childTemplateComponent;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = "gst";
          // Reuses the previous "gst" child when there is one, updating its parameters.
          childTemplateComponent = (TemplateComponent) builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new GeneralSettingsTab_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          // The child is registered only when there is a current component.
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          // With no parent, the child is built with the constructor that takes only parameters.
          childTemplateComponent = new GeneralSettingsTab_HtmlTemplateComponent(childTemplateParameters);
        }
        // Build child component tree
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      } else {
        // Declare "child"
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("user", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"));
        TemplateComponent childTemplateComponent;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        String childTemplateName = tab.getTemplateName();
        if (currentTemplateComponent != null) {
          String childTemplateRefName = ParameterUtil.getParameterString("ut", ListSequence.fromList(visibleTabs).indexOf(tab));
          childTemplateComponent = (TemplateComponent) builderContext.getOldChildTemplateComponent(childTemplateRefName);
          if (childTemplateComponent == null) {
            childTemplateComponent = TemplateComponent.create(childTemplateName, currentTemplateComponent, childTemplateRefName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = TemplateComponent.create(childTemplateName);
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        // Control "ref"
        childTemplateComponent.setRefName("ut");
        // Uses the same ref name and call parameter as rendering, so both paths identify the same
        // child.
        childTemplateComponent.setCallParam(ListSequence.fromList(visibleTabs).indexOf(tab));
        if (currentTemplateComponent != null) {
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        // Build child component tree
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
  }
}
