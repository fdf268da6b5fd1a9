/*
 * Builds a page component that holds two watch-folder sidebars and one edit dialog as named
 * children: "tsb" gets WatchFolderSidebarSettings.TAGS, "sqsb" gets SAVED_SEARCHES, and "edt" is
 * an EditWatchFolderDialog. Before rendering, it stores one WatchFolderCounts object in the
 * template variable "counts", and both sidebars receive that same object. The counts object is
 * driven by a timer that starts and stops the "countIssuesTicker" widget, and each tick makes only
 * the saved-searches sidebar update its counts. Clicking a folder's settings link in either
 * sidebar opens the shared dialog, and the dialog's callbacks refresh that same sidebar. The
 * component registers with SideBarUpdater on enter and unregisters on destroy.
 */
package jetbrains.charisma.smartui.filter;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;

import java.util.Map;

import jetbrains.charisma.smartui.watchFolder.EditWatchFolderDialog_HtmlTemplateComponent;
import jetbrains.charisma.smartui.watchFolder.TimerControlledObject;
import jetbrains.charisma.smartui.watchFolder.WatchFolderCounts;
import jetbrains.charisma.smartui.watchFolder.WatchFolderSidebarSettings;
import jetbrains.charisma.smartui.watchFolder.WatchFolder_HtmlTemplateComponent;
import jetbrains.charisma.smartui.watchFolder.WatchFoldersSideBar_HtmlTemplateComponent;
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
import jetbrains.mps.webr.tickComponent.runtime.TickComponentUtil;

import org.joda.time.Period;

import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Children are located by the names "tsb", "sqsb" and "edt" through getChildrenTemplateComponents,
 * so the event handlers depend on the child-building methods below registering children under
 * exactly these names.
 */
public class Searches_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Child constructor that takes a parent and a name, with no action controller.
   */
  public Searches_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent,
      final String templateName, final Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Searches_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent,
      final String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Root constructor that takes an action controller and no parent.
   */
  public Searches_HtmlTemplateComponent(final TemplateActionController templateActionController,
      final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Searches_HtmlTemplateComponent(final TemplateActionController templateActionController,
      final TemplateComponent parentTemplateComponent, final String templateName,
      final Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Stand-alone constructor with a fixed template name "Searches", no controller and no parent.
   */
  public Searches_HtmlTemplateComponent(final Map<String, Object> templateParameters) {
    super(null, null, "Searches", templateParameters);
  }

  public Searches_HtmlTemplateComponent() {
    super(null, null, "Searches");
  }

  @Override
  protected void initEventHandlers() {
    // The event name is resolved through the child path tsb → wf → toggleSettingsLink, so this
    // handler fires for clicks on the settings link of a folder in the tags sidebar.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "tsb"), "wf").getWidget("toggleSettingsLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((EditWatchFolderDialog_HtmlTemplateComponent) getChildrenTemplateComponents(Searches_HtmlTemplateComponent.this).get("edt")).showDlg(HtmlComponentUtil.getParameter(0, Entity.class), new _FunctionTypes._void_P1_E0<Entity>() {
          public void invoke(Entity t) {
            ((_FunctionTypes._return_P0_E0) Searches_HtmlTemplateComponent.this.getTemplateParameters().get("tagChanged")).invoke();
            // Adds a refresh of the tags sidebar to the command response, so the client redraws it
            // after the dialog's action.
            Widget.addCommandResponseSafe(((WatchFoldersSideBar_HtmlTemplateComponent) getChildrenTemplateComponents(Searches_HtmlTemplateComponent.this).get("tsb")), HtmlTemplate.refresh(((WatchFoldersSideBar_HtmlTemplateComponent) getChildrenTemplateComponents(Searches_HtmlTemplateComponent.this).get("tsb"))));
          }
        }, new _FunctionTypes._void_P1_E0<Entity>() {
          public void invoke(Entity t) {
            ((_FunctionTypes._return_P0_E0) Searches_HtmlTemplateComponent.this.getTemplateParameters().get("tagChanged")).invoke();
            Widget.addCommandResponseSafe(((WatchFoldersSideBar_HtmlTemplateComponent) getChildrenTemplateComponents(Searches_HtmlTemplateComponent.this).get("tsb")), HtmlTemplate.refresh(((WatchFoldersSideBar_HtmlTemplateComponent) getChildrenTemplateComponents(Searches_HtmlTemplateComponent.this).get("tsb"))));
          }
        }, "id_" + ((WatchFolder_HtmlTemplateComponent) getChildrenTemplateComponents((WatchFoldersSideBar_HtmlTemplateComponent) getChildrenTemplateComponents(Searches_HtmlTemplateComponent.this).get("tsb")).get("wf")).getWidget(ParameterUtil.getParameterString("watchFolderLink", new Object[]{HtmlComponentUtil.getParameter(0, Entity.class)})).getWidgetId());
      }
    }));
    // Mirrors the tags handler for the saved-searches sidebar, with two differences: the callbacks
    // do not invoke "tagChanged", and they refresh "sqsb" instead of "tsb".
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "sqsb"), "wf").getWidget("toggleSettingsLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((EditWatchFolderDialog_HtmlTemplateComponent) getChildrenTemplateComponents(Searches_HtmlTemplateComponent.this).get("edt")).showDlg(HtmlComponentUtil.getParameter(0, Entity.class), new _FunctionTypes._void_P1_E0<Entity>() {
          public void invoke(Entity t) {

            Widget.addCommandResponseSafe(((WatchFoldersSideBar_HtmlTemplateComponent) getChildrenTemplateComponents(Searches_HtmlTemplateComponent.this).get("sqsb")), HtmlTemplate.refresh(((WatchFoldersSideBar_HtmlTemplateComponent) getChildrenTemplateComponents(Searches_HtmlTemplateComponent.this).get("sqsb"))));
          }
        }, new _FunctionTypes._void_P1_E0<Entity>() {
          public void invoke(Entity t) {

            Widget.addCommandResponseSafe(((WatchFoldersSideBar_HtmlTemplateComponent) getChildrenTemplateComponents(Searches_HtmlTemplateComponent.this).get("sqsb")), HtmlTemplate.refresh(((WatchFoldersSideBar_HtmlTemplateComponent) getChildrenTemplateComponents(Searches_HtmlTemplateComponent.this).get("sqsb"))));
          }
        }, "id_" + ((WatchFolder_HtmlTemplateComponent) getChildrenTemplateComponents((WatchFoldersSideBar_HtmlTemplateComponent) getChildrenTemplateComponents(Searches_HtmlTemplateComponent.this).get("sqsb")).get("wf")).getWidget(ParameterUtil.getParameterString("watchFolderLink", new Object[]{HtmlComponentUtil.getParameter(0, Entity.class)})).getWidgetId());
      }
    }));
    // Periodic tick from the counts ticker; only "sqsb" is asked to update, even though "tsb"
    // shares the same counts object.
    addEventHandler(new TemplateEventHandler(getWidget("countIssuesTicker").getEventName("tick"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((WatchFoldersSideBar_HtmlTemplateComponent) getChildrenTemplateComponents(Searches_HtmlTemplateComponent.this).get("sqsb")).updateCountsTick();
      }
    }));
  }

  @Override
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  @Override
  protected void doBeforeRender(final TBuilderContext builderContext) {
    // Captures this component so the anonymous timer can reach the ticker widget.
    final Searches_HtmlTemplateComponent t = this;
    // Adapter that lets WatchFolderCounts start and stop ticking without knowing about widgets;
    // start passes its Period straight to the ticker.
    TimerControlledObject timer = new TimerControlledObject() {
      @Override
      public void start(Period tickPeriod) {
        TickComponentUtil.start(t.getWidget("countIssuesTicker"), tickPeriod);
      }

      @Override
      public void stop() {
        TickComponentUtil.stop(t.getWidget("countIssuesTicker"));
      }
    };
    // Creates a new counts object on each call, for the "project" template parameter; both
    // sidebars later read it from the template variables under "counts".
    getTemplateVariables().put("counts", new WatchFolderCounts(timer, (Entity) getTemplateParameters().get("project")));
  }

  @Override
  protected void onEnter() {
    // Pairs with the removeListener call in onDestroy, so each entered instance is unregistered
    // when it is torn down.
    SideBarUpdater.addListener(this);
  }

  @Override
  protected void onDestroy() {
    // The finally block makes super.onDestroy run even if removing the listener throws.
    try {
      SideBarUpdater.removeListener(this);
    } finally {
      super.onDestroy();
    }
  }

  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // Renders the three children in a fixed order: tags sidebar, saved-searches sidebar, then the
    // dialog.
    TemplateComponent __childTemplateComponent_0;
    final Map<String, Object> __childTemplateParameters_0 = new StringHashMap<>();
    {
      // Values are read from the current template component, so the sidebars receive the page's
      // project and the counts object created in doBeforeRender.
      __childTemplateParameters_0.put("project", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project"));
      __childTemplateParameters_0.put("counts", (WatchFolderCounts) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("counts"));
      // This settings value is the only difference between the parameter maps of the two sidebars.
      __childTemplateParameters_0.put("wfSettings", WatchFolderSidebarSettings.TAGS);

      final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        final String childTemplateName = "tsb";
        // An existing child with the same name is reused and only its parameters are replaced, so
        // its state survives a re-render.
        __childTemplateComponent_0 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (__childTemplateComponent_0 == null) {
          __childTemplateComponent_0 = new WatchFoldersSideBar_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, __childTemplateParameters_0);
        } else {
          __childTemplateComponent_0.setTemplateParameters(__childTemplateParameters_0);
        }
      } else {
        // With no current component, a parentless sidebar is created and the parameters are set
        // afterwards.
        __childTemplateComponent_0 = new WatchFoldersSideBar_HtmlTemplateComponent();
        __childTemplateComponent_0.setTemplateParameters(__childTemplateParameters_0);
      }
    }
    // The reference name is set on both the reused path and the new path.
    __childTemplateComponent_0.setRefName("tsb");

    final TemplateComponent currentTemplateComponent_1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent_1 != null) {
      // Registration uses getTemplateName(), which equals "tsb" when the child was created or
      // reused with that name; the event handlers look the child up by this key.
      currentTemplateComponent_1.addChildTemplateComponent(__childTemplateComponent_0.getTemplateName(), __childTemplateComponent_0);
    }

    // Builds and renders the child into the same builder context before the next sibling is
    // processed.
    TemplateComponent.buildTemplateComponent(__childTemplateComponent_0, builderContext);
    TemplateComponent __childTemplateComponent_2;
    final Map<String, Object> __childTemplateParameters_2 = new StringHashMap<>();
    {
      __childTemplateParameters_2.put("project", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project"));
      __childTemplateParameters_2.put("counts", (WatchFolderCounts) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("counts"));
      // Same as the tags sidebar, except for the SAVED_SEARCHES settings value.
      __childTemplateParameters_2.put("wfSettings", WatchFolderSidebarSettings.SAVED_SEARCHES);

      final TemplateComponent currentTemplateComponent_3 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent_3 != null) {
        final String childTemplateName = "sqsb";
        __childTemplateComponent_2 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (__childTemplateComponent_2 == null) {
          __childTemplateComponent_2 = new WatchFoldersSideBar_HtmlTemplateComponent(currentTemplateComponent_3, childTemplateName, __childTemplateParameters_2);
        } else {
          __childTemplateComponent_2.setTemplateParameters(__childTemplateParameters_2);
        }
      } else {
        __childTemplateComponent_2 = new WatchFoldersSideBar_HtmlTemplateComponent();
        __childTemplateComponent_2.setTemplateParameters(__childTemplateParameters_2);
      }
    }
    __childTemplateComponent_2.setRefName("sqsb");

    final TemplateComponent currentTemplateComponent_4 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent_4 != null) {
      currentTemplateComponent_4.addChildTemplateComponent(__childTemplateComponent_2.getTemplateName(), __childTemplateComponent_2);
    }

    TemplateComponent.buildTemplateComponent(__childTemplateComponent_2, builderContext);
    TemplateComponent __childTemplateComponent_5;
    // The dialog receives an empty parameter map; its data comes later through showDlg in the
    // click handlers.
    final Map<String, Object> __childTemplateParameters_5 = new StringHashMap<>();
    {

      final TemplateComponent currentTemplateComponent_6 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent_6 != null) {
        final String childTemplateName = "edt";
        __childTemplateComponent_5 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (__childTemplateComponent_5 == null) {
          __childTemplateComponent_5 = new EditWatchFolderDialog_HtmlTemplateComponent(currentTemplateComponent_6, childTemplateName, __childTemplateParameters_5);
        } else {
          __childTemplateComponent_5.setTemplateParameters(__childTemplateParameters_5);
        }
      } else {
        __childTemplateComponent_5 = new EditWatchFolderDialog_HtmlTemplateComponent();
        __childTemplateComponent_5.setTemplateParameters(__childTemplateParameters_5);
      }
    }
    __childTemplateComponent_5.setRefName("edt");

    final TemplateComponent currentTemplateComponent_7 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent_7 != null) {
      currentTemplateComponent_7.addChildTemplateComponent(__childTemplateComponent_5.getTemplateName(), __childTemplateComponent_5);
    }

    new AbstractWrapper(__childTemplateComponent_5) {
      @Override
      public boolean shouldRenderUnWrapped(final TBuilderContext builderContext) {
        return false;
      }
    };
    // The dialog is built last, after both sidebars.
    TemplateComponent.buildTemplateComponent(__childTemplateComponent_5, builderContext);
  }

  @Override
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    TemplateComponent __childTemplateComponent_0;
    final Map<String, Object> __childTemplateParameters_0 = new StringHashMap<>();
    {
      __childTemplateParameters_0.put("project", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project"));
      __childTemplateParameters_0.put("counts", (WatchFolderCounts) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("counts"));
      __childTemplateParameters_0.put("wfSettings", WatchFolderSidebarSettings.TAGS);

      final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        final String childTemplateName = "tsb";
        __childTemplateComponent_0 = builderContext.getOldChildTemplateComponent(childTemplateName);
        // The reuse test is inverted compared with renderTemplate, but the outcome is the same:
        // reuse with new parameters, otherwise create.
        if (__childTemplateComponent_0 != null) {
          __childTemplateComponent_0.setTemplateParameters(__childTemplateParameters_0);
        } else {
          __childTemplateComponent_0 = new WatchFoldersSideBar_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, __childTemplateParameters_0);
        }
        // Registers whichever instance was chosen, reused or new, under its template name.
        currentTemplateComponent.addChildTemplateComponent(__childTemplateComponent_0.getTemplateName(), __childTemplateComponent_0);
      } else {
        __childTemplateComponent_0 = new WatchFoldersSideBar_HtmlTemplateComponent(__childTemplateParameters_0);
      }
    }
    // Recurses into the child's own subtree before the next sibling is handled.
    TemplateComponent.buildComponentTree(__childTemplateComponent_0, builderContext);

    TemplateComponent __childTemplateComponent_1;
    final Map<String, Object> __childTemplateParameters_1 = new StringHashMap<>();
    {
      __childTemplateParameters_1.put("project", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project"));
      __childTemplateParameters_1.put("counts", (WatchFolderCounts) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("counts"));
      // Only the settings value differs from the tags-sidebar parameters.
      __childTemplateParameters_1.put("wfSettings", WatchFolderSidebarSettings.SAVED_SEARCHES);

      final TemplateComponent currentTemplateComponent_2 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent_2 != null) {
        final String childTemplateName = "sqsb";
        __childTemplateComponent_1 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (__childTemplateComponent_1 != null) {
          __childTemplateComponent_1.setTemplateParameters(__childTemplateParameters_1);
        } else {
          __childTemplateComponent_1 = new WatchFoldersSideBar_HtmlTemplateComponent(currentTemplateComponent_2, childTemplateName, __childTemplateParameters_1);
        }
        currentTemplateComponent_2.addChildTemplateComponent(__childTemplateComponent_1.getTemplateName(), __childTemplateComponent_1);
      } else {
        __childTemplateComponent_1 = new WatchFoldersSideBar_HtmlTemplateComponent(__childTemplateParameters_1);
      }
    }
    TemplateComponent.buildComponentTree(__childTemplateComponent_1, builderContext);

    TemplateComponent __childTemplateComponent_3;
    // Empty map, as in renderTemplate; the dialog takes no template parameters here.
    final Map<String, Object> __childTemplateParameters_2 = new StringHashMap<>();
    {

      final TemplateComponent currentTemplateComponent_3 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent_3 != null) {
        final String childTemplateName = "edt";
        __childTemplateComponent_3 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (__childTemplateComponent_3 != null) {
          __childTemplateComponent_3.setTemplateParameters(__childTemplateParameters_2);
        } else {
          __childTemplateComponent_3 = new EditWatchFolderDialog_HtmlTemplateComponent(currentTemplateComponent_3, childTemplateName, __childTemplateParameters_2);
        }
        currentTemplateComponent_3.addChildTemplateComponent(__childTemplateComponent_3.getTemplateName(), __childTemplateComponent_3);
      } else {
        __childTemplateComponent_3 = new EditWatchFolderDialog_HtmlTemplateComponent(__childTemplateParameters_2);
      }
    }
    // The dialog's subtree is built last, matching the order used in renderTemplate.
    TemplateComponent.buildComponentTree(__childTemplateComponent_3, builderContext);

  }

  @Override
  protected void doPopulateBindings(final Map<String, Object> rootMap, final PopulateParameters populateParameters) {
  }

  /**
   * Factory used by a builder context: it reuses an old child named templateName when a current
   * component exists, and otherwise creates a parentless instance named "Searches".
   */
  public static TemplateComponent getTemplateComponent(final TBuilderContext builderContext, final String templateName, final Map<String, Object> templateParameters) {

    TemplateComponent resultTemplateComponent;
    final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      resultTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (resultTemplateComponent == null) {
        // A new child gets the current component as its parent but no parameters at construction
        // time; they are set below.
        resultTemplateComponent = new Searches_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }

    } else {
      resultTemplateComponent = new Searches_HtmlTemplateComponent();
    }

    // Parameters are replaced on both reused and new instances, so callers always see the map they
    // passed in.
    resultTemplateComponent.setTemplateParameters(templateParameters);
    return resultTemplateComponent;
  }

}
