/*
 * Renders a welcome panel with three tabs titled Searches, Reports and Hints, plus a demo child
 * placed after the panel, built from four child template components registered as "ws", "ir", "wh"
 * and "Demo". The selected tab is kept in the "tab" template parameter. onEnter fills it from the
 * current user's profile field "welcomeActiveTab" when it is absent, and the tabactivate handler
 * writes the new index to both the parameter and that profile field. renderTemplate writes the
 * HTML and builds the children inline, while doBuildComponentTree builds the same four children in
 * the same order without output. Click handlers on the hint widgets reach into "wh" and call
 * showDemo on "Demo".
 */
package jetbrains.charisma.smartui.welcomeScreen;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.charisma.smartui.report.IssueReports_HtmlTemplateComponent;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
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
 * The state this class reads and writes itself is its template parameter map (keys "tab" and
 * "project") and the child components registered under it, which are looked up again by name on
 * each render.
 */
public class WelcomeContent_HtmlTemplateComponent extends TemplateComponent {
  /**
   * The constructors differ only in which of action controller and parent they receive; whichever
   * one is not given is passed to the base constructor as null.
   */
  public WelcomeContent_HtmlTemplateComponent(TemplateComponent parent_component, String templateName, Map<String, Object> templateParameters) {
    super(null, parent_component, templateName, templateParameters);
  }

  public WelcomeContent_HtmlTemplateComponent(TemplateComponent parent_component, String templateName) {
    super(null, parent_component, templateName);
  }

  public WelcomeContent_HtmlTemplateComponent(TemplateActionController actionController, String templateName, Map<String, Object> templateParameters) {
    super(actionController, null, templateName, templateParameters);
  }

  public WelcomeContent_HtmlTemplateComponent(TemplateActionController actionController, TemplateComponent parent_component, String templateName, Map<String, Object> templateParameters) {
    super(actionController, parent_component, templateName, templateParameters);
  }

  public WelcomeContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "WelcomeContent", templateParameters);
  }

  /**
   * Parentless instance with the fixed template name "WelcomeContent"; getTemplateComponent falls
   * back to it when the builder context has no current component.
   */
  public WelcomeContent_HtmlTemplateComponent() {
    super(null, null, "WelcomeContent");
  }

  @Override
  protected void initEventHandlers() {
    // Tab switch: the client sends the new tab position as the "index" event parameter, which in
    // rendering order is 0 for Searches, 1 for Reports and 2 for Hints.
    addEventHandler(new TemplateEventHandler(getWidget("welcomeTab").getEventName("tabactivate"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The index goes into "tab" before anything else, so later reads of "tab" in this request
        // see the new value. The same value is then saved on the profile, where onEnter finds it
        // whenever "tab" is null.
        getTemplateParameters().put("tab", ControllerOperations.getEventParameter("index", Integer.class));
        // The profile belongs to the current resident, fetched as a persistent "User" instance.
        // The index is stored as an Integer under "welcomeActiveTab".
        PrimitiveAssociationSemantics.set(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getUserProfile(CurrentUserResidence.getResident()), "welcomeActiveTab", ControllerOperations.getEventParameter("index", Integer.class), Integer.class);
        // The == comparison unboxes the Integer, so the event must carry an index. Index 1 calls
        // show() on the reports child. Index 0 sends the searches child's freshly loaded template
        // as a command response. Index 2 or any other value only updates the stored tab and
        // refreshes no child.
        if (ControllerOperations.getEventParameter("index", Integer.class) == 1) {
          ((IssueReports_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(WelcomeContent_HtmlTemplateComponent.this).get("ir")).show();
        } else if (ControllerOperations.getEventParameter("index", Integer.class) == 0) {
          // first tab - welcome searches
          Widget.addCommandResponseSafe((WelcomeSearches_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(WelcomeContent_HtmlTemplateComponent.this).get("ws"), HtmlTemplate.load((WelcomeSearches_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(WelcomeContent_HtmlTemplateComponent.this).get("ws")));
        }
      }
    }));

    // Keyed by the click event of widget demo1, resolved along the child path this → wh → Hint1.
    // The three handlers below follow the same pattern, each for its own hint, demo widget and
    // demo file.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "wh"), "Hint1").getWidget("demo1").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      // At click time the children are looked up by name: "Demo" under this component and "Hint1"
      // under "wh". The second showDemo argument is "id_" followed by the id of the widget named
      // by ParameterUtil.getParameterString("demo1"); a widget id of 42 would give "id_42".
      public void invoke() {
        ((Demo_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(WelcomeContent_HtmlTemplateComponent.this).get("Demo")).showDemo("youtrack-short-search-issues.swf", "id_" + ((Hint1_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((WelcomeHints_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(WelcomeContent_HtmlTemplateComponent.this).get("wh")).get("Hint1")).getWidget(ParameterUtil.getParameterString("demo1")).getWidgetId());
      }
    }));

    // Same chain as Hint1, here from Hint2 and demo2 to the tag-issues demo file.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "wh"), "Hint2").getWidget("demo2").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((Demo_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(WelcomeContent_HtmlTemplateComponent.this).get("Demo")).showDemo("youtrack-short-tag-issues.swf", "id_" + ((Hint2_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((WelcomeHints_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(WelcomeContent_HtmlTemplateComponent.this).get("wh")).get("Hint2")).getWidget(ParameterUtil.getParameterString("demo2")).getWidgetId());
      }
    }));

    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "wh"), "Hint3").getWidget("demo3").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((Demo_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(WelcomeContent_HtmlTemplateComponent.this).get("Demo")).showDemo("youtrack-short-edit-issues.swf", "id_" + ((Hint3_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((WelcomeHints_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(WelcomeContent_HtmlTemplateComponent.this).get("wh")).get("Hint3")).getWidget(ParameterUtil.getParameterString("demo3")).getWidgetId());
      }
    }));

    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "wh"), "Hint4").getWidget("demo4").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((Demo_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(WelcomeContent_HtmlTemplateComponent.this).get("Demo")).showDemo("youtrack-short-bulk-issues.swf", "id_" + ((Hint4_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((WelcomeHints_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(WelcomeContent_HtmlTemplateComponent.this).get("wh")).get("Hint4")).getWidget(ParameterUtil.getParameterString("demo4")).getWidgetId());
      }
    }));
  }

  @Override
  protected void createExecutor() {
    // Sets the base class's executor field to an InheritTransactionExecutor; choosing that
    // executor type is all this override does.
    executor = new InheritTransactionExecutor();
  }

  /**
   * Nothing is prepared before rendering; renderTemplate reads every value straight from the
   * template parameters.
   */
  @Override
  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  @Override
  protected void onEnter() {
    // An explicit "tab" parameter wins. Only a null one falls back to the saved profile value, and
    // the read's default of null leaves "tab" null when nothing was saved. In that case every
    // tab-dependent flag in renderTemplate comes out false.
    if (((Integer) getTemplateParameters().get("tab")) == null) {
      getTemplateParameters().put("tab", ((Integer) PrimitiveAssociationSemantics.get(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getUserProfile(CurrentUserResidence.getResident()), "welcomeActiveTab", Integer.class, (Integer) null)));
    }
  }

  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // Element id: the string parameter "id", or when that is absent, the full labeled input name
    // of "welcomeTab".
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("welcomeTab"));
    // The refresh id is set before the hidden check, so it is recorded even when the early return
    // below skips the rest.
    setRefreshElementId(id);
    // When tryRenderHidden returns true, no HTML is written here and none of the four children is
    // built.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    // Outer panel div. cn carries the reference path of "welcomeTab", the id goes through checkId
    // and HTML escaping, activeTab holds the current "tab" value, and watchState names the
    // parameter "tab".
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("welcomeTab"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("welcomeTab"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(" activeTab=\"");
    // activeTab reflects "tab" as set by onEnter or the tabactivate handler, and is escaped like
    // the other dynamic attribute values.
    builderContext.append(HtmlStringUtil.html(((Integer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("tab"))));
    builderContext.append("\"");
    builderContext.append(" watchState=\"");
    builderContext.append(HtmlStringUtil.html("tab"));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    {
      // Layout: a navigation table holding one title cell per tab, each followed by a separator
      // cell, then a jt-tabpanel-content div that holds the placeholder for the tab bodies.
      builderContext.append("<div class=\"jt-tabpanel-body\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      {
        builderContext.append("<div class=\"jt-tabpanel-navigation\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        {
          builderContext.append("<table cellspacing=\"0\" cellpadding=\"0\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          {
            builderContext.append("<tbody>");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            {
              builderContext.append("<tr>");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              builderContext.appendIndent();
              {
                builderContext.append("<td align=\"left\">");
                builderContext.appendNewLine();
                builderContext.increaseIndent();
                builderContext.appendIndent();
                {
                  builderContext.append("<table cellspacing=\"0\" cellpadding=\"0\">");
                  builderContext.appendNewLine();
                  builderContext.increaseIndent();
                  builderContext.appendIndent();
                  builderContext.append("<tbody>");
                  builderContext.appendNewLine();
                  builderContext.increaseIndent();
                  builderContext.appendIndent();
                  {
                    builderContext.append("<tr>");
                    builderContext.appendNewLine();
                    builderContext.increaseIndent();
                    builderContext.appendIndent();
                    {
                      // Each tab is a title cell followed by a content block named
                      // __TAB_PANEL_ITEM_BODY_welcomeTab. All three blocks share that name, which
                      // is the name given to addContentPlaceholder inside jt-tabpanel-content
                      // further down.
                      builderContext.append("<td class=\"jt-tabpanel-item\">");
                      builderContext.appendNewLine();
                      builderContext.increaseIndent();
                      builderContext.appendIndent();
                      {
                        builderContext.append("<div class=\"jt-panel-title\">Searches</div>");
                      }
                      builderContext.appendNewLine();
                      builderContext.decreaseIndent();
                      builderContext.appendIndent();
                      builderContext.append("</td>");
                      builderContext.appendNewLine();
                      // Opens the Searches body block; everything up to endContentBlock, including
                      // the "ws" child's output, belongs to it.
                      builderContext.startContentBlock("__TAB_PANEL_ITEM_BODY_welcomeTab");
                      builderContext.appendIndent();
                      builderContext.append("<div class=\"jt-panel-inactive\">");
                      builderContext.appendNewLine();
                      builderContext.increaseIndent();
                      builderContext.appendIndent();
                      {
                        // Searches receives the parent's "project" value, cast to Entity; a null
                        // project is passed through as null.
                        Map<String, Object> parameterMap2 = new StringHashMap<>();
                        parameterMap2.put("project", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project"));

                        // Child reuse: if the builder context holds an old child named "ws", that
                        // instance is kept and only gets the new parameter map; otherwise a new
                        // one is created under the current component. With no current component, a
                        // parentless instance gets the map instead.
                        TemplateComponent parent_tc = builderContext.getCurrentTemplateComponent();
                        TemplateComponent currentTemplateComponent2;
                        if (parent_tc != null) {
                          String name = "ws";
                          // Get bean from builder context
                          currentTemplateComponent2 = builderContext.getOldChildTemplateComponent(name);
                          if (currentTemplateComponent2 == null) {
                            currentTemplateComponent2 = new WelcomeSearches_HtmlTemplateComponent(parent_tc, name, parameterMap2);
                          } else {
                            currentTemplateComponent2.setTemplateParameters(parameterMap2);
                          }
                        } else {
                          currentTemplateComponent2 = new WelcomeSearches_HtmlTemplateComponent();
                          currentTemplateComponent2.setTemplateParameters(parameterMap2);
                        }
                        // The child is registered under its template name, which is "ws" when it
                        // was created here with a parent. That is the key the event handlers use
                        // in getChildrenTemplateComponents(...).get("ws").
                        currentTemplateComponent2.setRefName("ws");
                        TemplateComponent wr_tc = builderContext.getCurrentTemplateComponent();
                        if (wr_tc != null) {
                          wr_tc.addChildTemplateComponent(currentTemplateComponent2.getTemplateName(), currentTemplateComponent2);
                        }

                        // Predicate true only when "tab" equals Integer 0. A null tab or any other
                        // value gives false, because Integer.equals(null) is false.
                        AbstractWrapper wrapper2 = new AbstractWrapper(currentTemplateComponent2) {
                          public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
                            return Integer.valueOf(0).equals(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("tab"));
                          }
                        };
                        // Builds the child into the current output, inside the Searches block
                        // opened above.
                        TemplateComponent.buildTemplateComponent(currentTemplateComponent2, builderContext);
                      }
                      builderContext.appendNewLine();
                      builderContext.decreaseIndent();
                      builderContext.appendIndent();
                      builderContext.append("</div>");
                      builderContext.appendNewLine();
                      // Closes the Searches body block; the separator cell that follows is written
                      // into the navigation row again.
                      builderContext.endContentBlock();
                      builderContext.appendIndent();
                      builderContext.append("<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
                      builderContext.appendNewLine();
                      builderContext.appendIndent();
                      builderContext.append("<td class=\"jt-tabpanel-item\">");
                      builderContext.appendNewLine();
                      builderContext.increaseIndent();
                      builderContext.appendIndent();
                      {
                        builderContext.append("<div class=\"jt-panel-title\">Reports</div>");
                      }
                      builderContext.appendNewLine();
                      builderContext.decreaseIndent();
                      builderContext.appendIndent();
                      builderContext.append("</td>");
                      builderContext.appendNewLine();
                      builderContext.startContentBlock("__TAB_PANEL_ITEM_BODY_welcomeTab");
                      builderContext.appendIndent();
                      builderContext.append("<div class=\"jt-panel-inactive\">");
                      {
                        Map<String, Object> parameterMap3 = new StringHashMap<>();
                        // loaded is true only when the current tab is exactly Integer 1: tab 1
                        // gives true, tab 0, 2 or null give false. It is recomputed on every
                        // render.
                        parameterMap3.put("loaded", Integer.valueOf(1).equals(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("tab")));

                        // Same reuse pattern as for "ws", under the name "ir". A reused child has
                        // its parameter map replaced, so loaded follows the tab of the current
                        // render.
                        TemplateComponent parent_tc = builderContext.getCurrentTemplateComponent();
                        TemplateComponent currentTemplateComponent3;
                        if (parent_tc != null) {
                          String name = "ir";
                          // Get bean from builder context
                          currentTemplateComponent3 = builderContext.getOldChildTemplateComponent(name);
                          if (currentTemplateComponent3 == null) {
                            currentTemplateComponent3 = new IssueReports_HtmlTemplateComponent(parent_tc, name, parameterMap3);
                          } else {
                            currentTemplateComponent3.setTemplateParameters(parameterMap3);
                          }
                        } else {
                          currentTemplateComponent3 = new IssueReports_HtmlTemplateComponent();
                          currentTemplateComponent3.setTemplateParameters(parameterMap3);
                        }
                        currentTemplateComponent3.setRefName("ir");
                        TemplateComponent wr_tc = builderContext.getCurrentTemplateComponent();
                        if (wr_tc != null) {
                          wr_tc.addChildTemplateComponent(currentTemplateComponent3.getTemplateName(), currentTemplateComponent3);
                        }

                        // True only for tab 1, the position of the Reports title in the row.
                        AbstractWrapper wrapper3 = new AbstractWrapper(currentTemplateComponent3) {
                          public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
                            return Integer.valueOf(1).equals(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("tab"));
                          }
                        };
                        TemplateComponent.buildTemplateComponent(currentTemplateComponent3, builderContext);
                      }
                      // Ends the Reports body; endContentBlock below closes its block.
                      builderContext.append("</div>");
                      builderContext.appendNewLine();
                      builderContext.endContentBlock();
                      builderContext.appendIndent();
                      builderContext.append("<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
                      builderContext.appendNewLine();
                      builderContext.appendIndent();
                      builderContext.append("<td class=\"jt-tabpanel-item\">");
                      builderContext.appendNewLine();
                      builderContext.increaseIndent();
                      builderContext.appendIndent();
                      {
                        builderContext.append("<div class=\"jt-panel-title\">Hints</div>");
                      }
                      builderContext.appendNewLine();
                      builderContext.decreaseIndent();
                      builderContext.appendIndent();
                      builderContext.append("</td>");
                      builderContext.appendNewLine();
                      builderContext.startContentBlock("__TAB_PANEL_ITEM_BODY_welcomeTab");
                      builderContext.appendIndent();
                      builderContext.append("<div class=\"jt-panel-inactive\">");
                      {
                        // Hints takes no parameters; the empty map still replaces any earlier map
                        // on a reused "wh" child.
                        Map<String, Object> parameterMap4 = new StringHashMap<>();

                        TemplateComponent parent_tc = builderContext.getCurrentTemplateComponent();
                        TemplateComponent currentTemplateComponent4;
                        if (parent_tc != null) {
                          String name = "wh";
                          // Get bean from builder context
                          currentTemplateComponent4 = builderContext.getOldChildTemplateComponent(name);
                          if (currentTemplateComponent4 == null) {
                            currentTemplateComponent4 = new WelcomeHints_HtmlTemplateComponent(parent_tc, name, parameterMap4);
                          } else {
                            currentTemplateComponent4.setTemplateParameters(parameterMap4);
                          }
                        } else {
                          currentTemplateComponent4 = new WelcomeHints_HtmlTemplateComponent();
                          currentTemplateComponent4.setTemplateParameters(parameterMap4);
                        }
                        currentTemplateComponent4.setRefName("wh");
                        TemplateComponent wr_tc = builderContext.getCurrentTemplateComponent();
                        if (wr_tc != null) {
                          wr_tc.addChildTemplateComponent(currentTemplateComponent4.getTemplateName(), currentTemplateComponent4);
                        }

                        // Unlike "ws" and "ir", "wh" is built with no wrapper predicate, so no
                        // tab-dependent flag is computed for it.
                        TemplateComponent.buildTemplateComponent(currentTemplateComponent4, builderContext);
                      }
                      builderContext.append("</div>");
                      builderContext.appendNewLine();
                      // Third and last body block. All three blocks carry the same name and relate
                      // to the single placeholder below.
                      builderContext.endContentBlock();
                      builderContext.appendIndent();
                      builderContext.append("<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
                      builderContext.appendNewLine();
                    }
                    builderContext.decreaseIndent();
                    builderContext.appendIndent();
                    builderContext.append("</tr>");
                    builderContext.appendNewLine();
                  }
                  builderContext.decreaseIndent();
                  builderContext.appendIndent();
                  builderContext.append("</tbody>");
                  builderContext.appendNewLine();
                  builderContext.decreaseIndent();
                  builderContext.appendIndent();
                  builderContext.append("</table>");
                }
                builderContext.appendNewLine();
                builderContext.decreaseIndent();
                builderContext.appendIndent();
                builderContext.append("</td>");
                builderContext.appendNewLine();
              }
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("</tr>");
              builderContext.appendNewLine();
            }
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</tbody>");
            builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</table>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-tabpanel-content\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // The placeholder carries the same name as the three content blocks opened in the
        // navigation row and sits inside jt-tabpanel-content.
        builderContext.addContentPlaceholder("__TAB_PANEL_ITEM_BODY_welcomeTab");
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

    // Demo - template component used by the hint listeners, never rendered unwrapped
    {
      // Widget -Demo
      Map<String, Object> parameterMap5 = new StringHashMap<>();

      // Demo is built after the panel's closing div, outside the tab structure, with an empty
      // parameter map. It is registered so the hint handlers' get("Demo") can find it.
      TemplateComponent parent_tc = builderContext.getCurrentTemplateComponent();
      TemplateComponent currentTemplateComponent5;
      if (parent_tc != null) {
        String name = "Demo";
        // Get bean from builder context
        currentTemplateComponent5 = builderContext.getOldChildTemplateComponent(name);
        if (currentTemplateComponent5 == null) {
          currentTemplateComponent5 = new Demo_HtmlTemplateComponent(parent_tc, name, parameterMap5);
        } else {
          currentTemplateComponent5.setTemplateParameters(parameterMap5);
        }
      } else {
        currentTemplateComponent5 = new Demo_HtmlTemplateComponent();
        currentTemplateComponent5.setTemplateParameters(parameterMap5);
      }
      currentTemplateComponent5.setRefName("Demo");
      TemplateComponent wr_tc = builderContext.getCurrentTemplateComponent();
      if (wr_tc != null) {
        wr_tc.addChildTemplateComponent(currentTemplateComponent5.getTemplateName(), currentTemplateComponent5);
      }

      AbstractWrapper wrapper5 = new AbstractWrapper(currentTemplateComponent5) {
        @Override
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return false;
        }
      };
      TemplateComponent.buildTemplateComponent(currentTemplateComponent5, builderContext);
    }
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
  }

  /**
   * Builds the child tree without writing HTML: the same four children in render order, with the
   * same parameters. It sets no ref names, registers a child only when a current component exists,
   * and uses the parameter-map constructors when there is none.
   */
  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
      // Widget -ws
      Map<String, Object> parameterMap6 = new StringHashMap<>();
      // The same project entity as in renderTemplate, so both paths give "ws" equal parameters.
      parameterMap6.put("project", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project"));

      TemplateComponent parent_tc = builderContext.getCurrentTemplateComponent();
      TemplateComponent currentTemplateComponent6;
      if (parent_tc != null) {
        String name = "ws";
        // Get bean from builder context
        currentTemplateComponent6 = builderContext.getOldChildTemplateComponent(name);
        // A reused child only receives the new map; either way it is then attached to parent_tc
        // under its template name.
        if (currentTemplateComponent6 != null) {
          currentTemplateComponent6.setTemplateParameters(parameterMap6);
        } else {
          currentTemplateComponent6 = new WelcomeSearches_HtmlTemplateComponent(parent_tc, name, parameterMap6);
        }
        parent_tc.addChildTemplateComponent(currentTemplateComponent6.getTemplateName(), currentTemplateComponent6);
      } else {
        currentTemplateComponent6 = new WelcomeSearches_HtmlTemplateComponent(parameterMap6);
      }

      // Descends into this child's own subtree before the next sibling is handled, so the order is
      // ws, ir, wh, Demo.
      TemplateComponent.buildComponentTree(currentTemplateComponent6, builderContext);

      // Widget -ir
      Map<String, Object> parameterMap7 = new StringHashMap<>();
      // Reads "tab", normally filled in by onEnter or by the tabactivate handler; a null "tab" counts as not loaded.
      parameterMap7.put("loaded", Integer.valueOf(1).equals(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("tab")));

      // All four blocks share one method scope, so each needs its own local name for the same
      // current component.
      TemplateComponent parent_tc1 = builderContext.getCurrentTemplateComponent();
      TemplateComponent currentTemplateComponent7;
      if (parent_tc1 != null) {
        String name = "ir";
        // Get bean from builder context
        currentTemplateComponent7 = builderContext.getOldChildTemplateComponent(name);
        if (currentTemplateComponent7 != null) {
          currentTemplateComponent7.setTemplateParameters(parameterMap7);
        } else {
          currentTemplateComponent7 = new IssueReports_HtmlTemplateComponent(parent_tc1, name, parameterMap7);
        }
        parent_tc1.addChildTemplateComponent(currentTemplateComponent7.getTemplateName(), currentTemplateComponent7);
      } else {
        currentTemplateComponent7 = new IssueReports_HtmlTemplateComponent(parameterMap7);
      }

      TemplateComponent.buildComponentTree(currentTemplateComponent7, builderContext);

      // Widget -wh
      Map<String, Object> parameterMap8 = new StringHashMap<>();

      TemplateComponent parent_tc2 = builderContext.getCurrentTemplateComponent();
      TemplateComponent currentTemplateComponent8;
      if (parent_tc2 != null) {
        String name = "wh";
        // Get bean from builder context
        currentTemplateComponent8 = builderContext.getOldChildTemplateComponent(name);
        if (currentTemplateComponent8 != null) {
          currentTemplateComponent8.setTemplateParameters(parameterMap8);
        } else {
          currentTemplateComponent8 = new WelcomeHints_HtmlTemplateComponent(parent_tc2, name, parameterMap8);
        }
        parent_tc2.addChildTemplateComponent(currentTemplateComponent8.getTemplateName(), currentTemplateComponent8);
      } else {
        currentTemplateComponent8 = new WelcomeHints_HtmlTemplateComponent(parameterMap8);
      }

      TemplateComponent.buildComponentTree(currentTemplateComponent8, builderContext);

      // Widget -Demo
      Map<String, Object> parameterMap9 = new StringHashMap<>();

      TemplateComponent parent_tc3 = builderContext.getCurrentTemplateComponent();
      TemplateComponent currentTemplateComponent9;
      if (parent_tc3 != null) {
        String name = "Demo";
        // Get bean from builder context
        currentTemplateComponent9 = builderContext.getOldChildTemplateComponent(name);
        if (currentTemplateComponent9 != null) {
          currentTemplateComponent9.setTemplateParameters(parameterMap9);
        } else {
          currentTemplateComponent9 = new Demo_HtmlTemplateComponent(parent_tc3, name, parameterMap9);
        }
        parent_tc3.addChildTemplateComponent(currentTemplateComponent9.getTemplateName(), currentTemplateComponent9);
      } else {
        currentTemplateComponent9 = new Demo_HtmlTemplateComponent(parameterMap9);
      }

      TemplateComponent.buildComponentTree(currentTemplateComponent9, builderContext);

  }

  /**
   * Empty, so populating bindings leaves this component's state as it was; "tab" changes through
   * onEnter and the tabactivate handler instead.
   */
  @Override
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Reuses the old child named templateName under the current component if there is one. Otherwise
   * it creates a component with that name under the current one, or a parentless "WelcomeContent"
   * instance when no component is current. Unlike the inline child builds, this does not register
   * the result as a child.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent;
    TemplateComponent findTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (findTemplateComponent != null) {
      currentTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (currentTemplateComponent == null) {
        currentTemplateComponent = new WelcomeContent_HtmlTemplateComponent(findTemplateComponent, templateName);
      }
    } else {
      currentTemplateComponent = new WelcomeContent_HtmlTemplateComponent();
    }
    // Set after the branches so all three cases end with the caller's map. A reused instance gets
    // templateParameters whatever it held before, and the constructors used above take no
    // parameters.
    currentTemplateComponent.setTemplateParameters(templateParameters);
    return currentTemplateComponent;
  }

}
