/*
 * Builds a watch-folder sidebar page component. It contains up to three WatchFoldersSideBar
 * children: projects ("psb", left out when hideProjects is true), tags ("tsb") and saved queries
 * ("sqsb"). It also holds an edit dialog ("ewfd"), a popup "wfMenu" that hosts a menu child
 * ("wfm"), and a hidden ticker span. onEnter prepares the per-user settings and registers with the
 * sideBarUpdater bean, and onDestroy unregisters. Before each render, beforeRenderHandler builds
 * one FolderCounts whose timer drives the ticker, and that single object is handed to every
 * sidebar. Event handlers, onSaveOrDelete and showMenu later find the children by their ref names,
 * so renderTemplate and doBuildComponentTree must keep creating them under the same names.
 */
package jetbrains.charisma.smartui.watchFolder;

import java.util.Map;

import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.smartui.filter.SideBarUpdater;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTickComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.Period;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Event handlers and helpers read the "user", "folder", "hideProjects" and
 * "onWatchFolderSaveOrDelete" template parameters.
 */
public class Searches_HtmlTemplateComponent extends TemplateComponent {
  /**
   * One counts object shared by all sidebars. beforeRenderHandler replaces it on each render, and
   * append$Counts and set$Counts can also replace it.
   */
  private FolderCounts counts;
  /**
   * Created in onEnter for the "user" parameter and passed to the projects sidebar as its
   * "wfSettings" parameter.
   */
  private IssueFolderSidebarSettings projectsSettings;
  /**
   * Passed to the tags sidebar as "wfSettings". onSaveOrDelete reaches this same object through
   * the child's parameters and marks it expanded.
   */
  private IssueFolderSidebarSettings tagsSettings;
  /**
   * Passed to the saved-query sidebar as "wfSettings". The constructor receives an extra true
   * flag, unlike the other two settings.
   */
  private IssueFolderSidebarSettings savedSearchSettings;



  /**
   * The constructors differ only in which of controller and parent they pass to the superclass.
   * Absent ones are passed as null.
   */
  public Searches_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Searches_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Searches_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Searches_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Uses the fixed template name "Searches" with no controller or parent, as the no-argument
   * constructor below also does.
   */
  public Searches_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Searches", templateParameters);
  }

  public Searches_HtmlTemplateComponent() {
    super(null, null, "Searches");
  }



  /**
   * Registers three widget handlers, the before-render hook and a server method-call handler. The
   * widget handlers expect the child "wfm" and the widget "countIssuesTicker" to be resolvable by
   * name.
   */
  @Override
  protected void initEventHandlers() {
    // Click on the menu's settings link. Event parameter 0 is the folder entity, which goes to the
    // edit dialog.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "wfm").getWidget("showSettingsDialog").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Searches_HtmlTemplateComponent.this.showEditWatchFolderDialog(HtmlComponentUtil.<Entity>getParameter(0, Entity.class));
      }
    }));
    // Click on the menu's pin link. It flips the pinned flag of folder parameter 0 for the current
    // user, then refreshes only the sidebar that lists that kind of folder.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "wfm").getWidget("pin").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The new value is the negation of isNotUnpinned for this user and folder. If
        // isNotUnpinned returns true the folder is set to unpinned (false), otherwise it is set to
        // pinned (true), so each click toggles the state.
        boolean pinned = !((IssueFolderImpl) DnqUtils.getPersistentClassInstance(HtmlComponentUtil.<Entity>getParameter(0, Entity.class), "IssueFolder")).isNotUnpinned(((Entity) Searches_HtmlTemplateComponent.this.getTemplateParameters().get("user")), HtmlComponentUtil.<Entity>getParameter(0, Entity.class));
        ((IssueFolderImpl) DnqUtils.getPersistentClassInstance(HtmlComponentUtil.<Entity>getParameter(0, Entity.class), "IssueFolder")).setPinned(((Entity) Searches_HtmlTemplateComponent.this.getTemplateParameters().get("user")), pinned, HtmlComponentUtil.<Entity>getParameter(0, Entity.class));
        // Queues the hide script before the refresh command, so the popup closes in the same
        // response.
        Searches_HtmlTemplateComponent.this.hideMenu();
        // The entity type picks the sidebar: IssueTag refreshes "tsb", Project refreshes "psb" and
        // SavedQuery refreshes "sqsb". Any other type queues no refresh.
        if (DnqUtils._instanceOf(HtmlComponentUtil.<Entity>getParameter(0, Entity.class), "IssueTag")) {
          Widget.addCommandResponseSafe(TemplateComponent.<WatchFoldersSideBar_HtmlTemplateComponent>getChildrenTemplateComponents(Searches_HtmlTemplateComponent.this).get("tsb"), HtmlTemplate.refresh(TemplateComponent.<WatchFoldersSideBar_HtmlTemplateComponent>getChildrenTemplateComponents(Searches_HtmlTemplateComponent.this).get("tsb")));
        } else if (DnqUtils._instanceOf(HtmlComponentUtil.<Entity>getParameter(0, Entity.class), "Project")) {
          Widget.addCommandResponseSafe(TemplateComponent.<WatchFoldersSideBar_HtmlTemplateComponent>getChildrenTemplateComponents(Searches_HtmlTemplateComponent.this).get("psb"), HtmlTemplate.refresh(TemplateComponent.<WatchFoldersSideBar_HtmlTemplateComponent>getChildrenTemplateComponents(Searches_HtmlTemplateComponent.this).get("psb")));
        } else if (DnqUtils._instanceOf(HtmlComponentUtil.<Entity>getParameter(0, Entity.class), "SavedQuery")) {
          Widget.addCommandResponseSafe(TemplateComponent.<WatchFoldersSideBar_HtmlTemplateComponent>getChildrenTemplateComponents(Searches_HtmlTemplateComponent.this).get("sqsb"), HtmlTemplate.refresh(TemplateComponent.<WatchFoldersSideBar_HtmlTemplateComponent>getChildrenTemplateComponents(Searches_HtmlTemplateComponent.this).get("sqsb")));
        }
      }
    }));
    // Each tick of the hidden ticker span is forwarded only to the saved-query sidebar's
    // updateCountsTick.
    addEventHandler(new TemplateEventHandler(getWidget("countIssuesTicker").getEventName("tick"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((WatchFoldersSideBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Searches_HtmlTemplateComponent.this).get("sqsb")).updateCountsTick();
      }
    }));
    // Runs before each render and swaps in a fresh FolderCounts. renderTemplate then passes
    // this.counts to the sidebars, so all three see the new instance.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext _context) {
        final Searches_HtmlTemplateComponent t = Searches_HtmlTemplateComponent.this;

        // Adapter that lets FolderCounts start and stop the client-side ticker. Each call only
        // queues a command on the ticker widget's response.
        TimerControlledObject timer = new TimerControlledObject() {
          @Override
          public void start(Period tickPeriod) {
            // Queues a start command carrying the requested tick period. The widget is looked up
            // through ParameterUtil.getParameterString("countIssuesTicker").
            Widget.addCommandResponseSafe(t.getWidget(ParameterUtil.getParameterString("countIssuesTicker")), HtmlTickComponent.start(t.getWidget(ParameterUtil.getParameterString("countIssuesTicker")).getWidgetId(), tickPeriod));
          }

          @Override
          public void stop() {
            // Queues the matching stop command for the same widget id.
            Widget.addCommandResponseSafe(t.getWidget(ParameterUtil.getParameterString("countIssuesTicker")), HtmlTickComponent.stop(t.getWidget(ParameterUtil.getParameterString("countIssuesTicker")).getWidgetId()));
          }
        };

        // The counts are bound to the "folder" template parameter, which is cast to Entity as it
        // stands.
        counts = new FolderCounts(timer, ((Entity) t.getTemplateParameters().get("folder")));
      }

    };
    // Server method call from the client. The folder to show the menu for arrives as event
    // parameter "__param__folder".
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_showMenu")) {
      public void handle() {
        showMenu(ControllerOperations.<Entity>getEventParameter("__param__folder", Entity.class));
      }
    });
  }

  /**
   * Fluent setter. It returns this so that construction can be chained with parameter setup.
   */
  public Searches_HtmlTemplateComponent append$Counts(FolderCounts counts) {
    this.counts = counts;
    return this;
  }

  /**
   * Runs on entering the component, before rendering, so the settings fields exist by the time
   * renderTemplate passes them to the children.
   */
  @Override
  protected void onEnter() {
    // renderTemplate and doBuildComponentTree unbox this parameter as a Boolean. Without this
    // default, a missing value would throw a NullPointerException there.
    if (this.getTemplateParameters().get("hideProjects") == null) {
      this.getTemplateParameters().put("hideProjects", false);
    }


    ((SideBarUpdater) ServiceLocator.getBean("sideBarUpdater")).addListener(this);
    // Each call creates new settings objects for the current "user". Sidebars that are reused are
    // handed the new objects at the next render.
    projectsSettings = new ProjectsSidebarSettings(((Entity) this.getTemplateParameters().get("user")));
    tagsSettings = new TagsSidebarSettings(((Entity) this.getTemplateParameters().get("user")));
    savedSearchSettings = new SavedQuerySidebarSettings(((Entity) this.getTemplateParameters().get("user")), true);
  }

  /**
   * Undoes the listener registration made in onEnter.
   */
  @Override
  protected void onDestroy() {
    // The finally block makes sure super.onDestroy still runs if removing the listener throws.
    try {
      ((SideBarUpdater) ServiceLocator.getBean("sideBarUpdater")).removeListener(this);
    } finally {
      super.onDestroy();
    }
  }

  /**
   * Emits, in order: the ticker span, the up-to-three sidebars, the edit dialog, then the wfMenu
   * popup wrapping the menu child.
   */
  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext __context) {
    // Hidden span that acts as the "countIssuesTicker" widget. Its ticks reach the handler
    // registered in initEventHandlers.
    __context.appendIndent();
    __context.append("<span");
    __context.append(" cn=\"");
    __context.append(__context.getCurrentTemplateComponent().getRefPath("countIssuesTicker"));
    __context.append("\"");HtmlComponentUtil.addTemplateParamAttributes(__context);
    __context.append(" id=\"");
    __context.append(HtmlStringUtil.html(__context.checkId("id", __context.getCurrentTemplateComponent().getFullLabeledInputName("countIssuesTicker"))));
    __context.append("\"");
    __context.append(" interval=\"");
    // The interval of 5000 is turned into text by the typeConvertManager bean and then
    // HTML-escaped.
    __context.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(5000)));
    __context.append("\"");
    __context.append(" class=\"hidden\"");
    __context.append("></span>");
    __context.appendNewLine();
    // When hideProjects is true, no "psb" child is created in this pass.
    if (!(((Boolean) __context.getCurrentTemplateComponent().getTemplateParameters().get("hideProjects")))) {
      // Each sidebar gets the same counts object plus its own settings object.
      final Map<String, Object> childTemplateParameters_18h = new StringHashMap<Object>();
      childTemplateParameters_18h.put("counts", this.counts);
      childTemplateParameters_18h.put("wfSettings", this.projectsSettings);
      final TemplateComponent currentTemplateComponent_18h = __context.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent_18h;
      if (currentTemplateComponent_18h != null) {
        final String childTemplateName = "psb";
        // An existing child with this name from the previous render is reused and only handed the
        // new parameters. This keeps its state across re-renders. Otherwise a new child is built
        // under this parent.
        childTemplateComponent_18h = __context.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent_18h == null) {
          childTemplateComponent_18h = new WatchFoldersSideBar_HtmlTemplateComponent(currentTemplateComponent_18h, childTemplateName, childTemplateParameters_18h);
        } else {
          childTemplateComponent_18h.setTemplateParameters(childTemplateParameters_18h);
        }
      } else {
        childTemplateComponent_18h = new WatchFoldersSideBar_HtmlTemplateComponent();
        childTemplateComponent_18h.setTemplateParameters(childTemplateParameters_18h);
      }
      // The ref name is what getChildrenTemplateComponents lookups in the handlers rely on.
      childTemplateComponent_18h.setRefName("psb");
      TemplateComponent currentTemplateComponent1_18h = __context.getCurrentTemplateComponent();
      if (currentTemplateComponent1_18h != null) {
        // The child is registered under its template name only when there is a current component.
        currentTemplateComponent1_18h.addChildTemplateComponent(childTemplateComponent_18h.getTemplateName(), childTemplateComponent_18h);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent_18h, __context);
    }
    // Tags sidebar, built the same way as the projects one but with no condition.
    final Map<String, Object> childTemplateParameters1_18h = new StringHashMap<Object>();
    childTemplateParameters1_18h.put("counts", this.counts);
    childTemplateParameters1_18h.put("wfSettings", this.tagsSettings);
    final TemplateComponent currentTemplateComponent2_18h = __context.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1_18h;
    if (currentTemplateComponent2_18h != null) {
      final String childTemplateName1 = "tsb";
      childTemplateComponent1_18h = __context.getOldChildTemplateComponent(childTemplateName1);
      if (childTemplateComponent1_18h == null) {
        childTemplateComponent1_18h = new WatchFoldersSideBar_HtmlTemplateComponent(currentTemplateComponent2_18h, childTemplateName1, childTemplateParameters1_18h);
      } else {
        childTemplateComponent1_18h.setTemplateParameters(childTemplateParameters1_18h);
      }
    } else {
      childTemplateComponent1_18h = new WatchFoldersSideBar_HtmlTemplateComponent();
      childTemplateComponent1_18h.setTemplateParameters(childTemplateParameters1_18h);
    }
    childTemplateComponent1_18h.setRefName("tsb");
    TemplateComponent currentTemplateComponent3_18h = __context.getCurrentTemplateComponent();
    if (currentTemplateComponent3_18h != null) {
      currentTemplateComponent3_18h.addChildTemplateComponent(childTemplateComponent1_18h.getTemplateName(), childTemplateComponent1_18h);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent1_18h, __context);
    // Saved-query sidebar. Its child is also the one that receives ticker ticks.
    final Map<String, Object> childTemplateParameters2_18h = new StringHashMap<Object>();
    childTemplateParameters2_18h.put("counts", this.counts);
    childTemplateParameters2_18h.put("wfSettings", this.savedSearchSettings);
    final TemplateComponent currentTemplateComponent4_18h = __context.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent2_18h;
    if (currentTemplateComponent4_18h != null) {
      final String childTemplateName2 = "sqsb";
      childTemplateComponent2_18h = __context.getOldChildTemplateComponent(childTemplateName2);
      if (childTemplateComponent2_18h == null) {
        childTemplateComponent2_18h = new WatchFoldersSideBar_HtmlTemplateComponent(currentTemplateComponent4_18h, childTemplateName2, childTemplateParameters2_18h);
      } else {
        childTemplateComponent2_18h.setTemplateParameters(childTemplateParameters2_18h);
      }
    } else {
      childTemplateComponent2_18h = new WatchFoldersSideBar_HtmlTemplateComponent();
      childTemplateComponent2_18h.setTemplateParameters(childTemplateParameters2_18h);
    }
    childTemplateComponent2_18h.setRefName("sqsb");
    TemplateComponent currentTemplateComponent5_18h = __context.getCurrentTemplateComponent();
    if (currentTemplateComponent5_18h != null) {
      currentTemplateComponent5_18h.addChildTemplateComponent(childTemplateComponent2_18h.getTemplateName(), childTemplateComponent2_18h);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent2_18h, __context);
    // The edit dialog receives the callback from onSaveOrDelete, taken from the current component
    // cast to this class.
    final Map<String, Object> childTemplateParameters3_18h = new StringHashMap<Object>();
    childTemplateParameters3_18h.put("onSaveOrDelete", ((_FunctionTypes._void_P1_E0<? super Entity>) ((Searches_HtmlTemplateComponent) __context.getCurrentTemplateComponent()).onSaveOrDelete()));
    final TemplateComponent currentTemplateComponent6_18h = __context.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent3_18h;
    if (currentTemplateComponent6_18h != null) {
      final String childTemplateName3 = "ewfd";
      childTemplateComponent3_18h = __context.getOldChildTemplateComponent(childTemplateName3);
      if (childTemplateComponent3_18h == null) {
        childTemplateComponent3_18h = new EditWatchFolderDialog_HtmlTemplateComponent(currentTemplateComponent6_18h, childTemplateName3, childTemplateParameters3_18h);
      } else {
        childTemplateComponent3_18h.setTemplateParameters(childTemplateParameters3_18h);
      }
    } else {
      childTemplateComponent3_18h = new EditWatchFolderDialog_HtmlTemplateComponent();
      childTemplateComponent3_18h.setTemplateParameters(childTemplateParameters3_18h);
    }
    childTemplateComponent3_18h.setRefName("ewfd");
    TemplateComponent currentTemplateComponent7_18h = __context.getCurrentTemplateComponent();
    if (currentTemplateComponent7_18h != null) {
      currentTemplateComponent7_18h.addChildTemplateComponent(childTemplateComponent3_18h.getTemplateName(), childTemplateComponent3_18h);
    }
    // Wraps the dialog with a wrapper whose shouldRenderUnWrapped answers false for any context.
    new AbstractWrapper(childTemplateComponent3_18h) {
      @Override
      public boolean shouldRenderUnWrapped(TBuilderContext __context) {
        return false;
      }

    };
    TemplateComponent.buildTemplateComponent(childTemplateComponent3_18h, __context);
    // Popup container for the folder menu. showMenu and hideMenu address it on the client by its
    // widget id.
    __context.appendIndent();
    __context.append("<div");
    __context.append(" cn=\"");
    __context.append(__context.getCurrentTemplateComponent().getRefPath("wfMenu"));
    __context.append("\"");HtmlComponentUtil.addTemplateParamAttributes(__context);
    __context.append(" id=\"");
    __context.append(HtmlStringUtil.html(__context.checkId("id", __context.getCurrentTemplateComponent().getFullLabeledInputName("wfMenu"))));
    __context.append("\"");
    __context.append(" class=\"jt-panel popupComponent watchFolderMenu\"");
    __context.append(">");
    __context.appendNewLine();
    __context.increaseIndent();
    __context.appendIndent();
    __context.append("<div class=\"jt-panel-content\">");
    // The menu child receives only the current "user". The folder it shows is set later by
    // showMenu.
    final Map<String, Object> childTemplateParameters4_18h = new StringHashMap<Object>();
    childTemplateParameters4_18h.put("user", ((Entity) __context.getCurrentTemplateComponent().getTemplateParameters().get("user")));
    final TemplateComponent currentTemplateComponent8_18h = __context.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent4_18h;
    if (currentTemplateComponent8_18h != null) {
      final String childTemplateName4 = "wfm";
      childTemplateComponent4_18h = __context.getOldChildTemplateComponent(childTemplateName4);
      if (childTemplateComponent4_18h == null) {
        childTemplateComponent4_18h = new WatchFolderMenu_HtmlTemplateComponent(currentTemplateComponent8_18h, childTemplateName4, childTemplateParameters4_18h);
      } else {
        childTemplateComponent4_18h.setTemplateParameters(childTemplateParameters4_18h);
      }
    } else {
      childTemplateComponent4_18h = new WatchFolderMenu_HtmlTemplateComponent();
      childTemplateComponent4_18h.setTemplateParameters(childTemplateParameters4_18h);
    }
    childTemplateComponent4_18h.setRefName("wfm");
    TemplateComponent currentTemplateComponent9_18h = __context.getCurrentTemplateComponent();
    if (currentTemplateComponent9_18h != null) {
      currentTemplateComponent9_18h.addChildTemplateComponent(childTemplateComponent4_18h.getTemplateName(), childTemplateComponent4_18h);
    }
    // Same wrapper as for the dialog, here around the menu child.
    new AbstractWrapper(childTemplateComponent4_18h) {
      @Override
      public boolean shouldRenderUnWrapped(TBuilderContext __context) {
        return false;
      }

    };
    TemplateComponent.buildTemplateComponent(childTemplateComponent4_18h, __context);
    __context.append("</div>");
    __context.appendNewLine();
    __context.decreaseIndent();
    __context.appendIndent();
    __context.append("</div>");
    __context.appendNewLine();
    // Closes the output with an indented empty line.
    __context.appendIndent();
    __context.append("");
    __context.appendNewLine();
  }

  /**
   * Builds the same child tree as renderTemplate without writing markup. The names, order and
   * hideProjects condition must stay in step with it, or later lookups by ref name would miss
   * children.
   */
  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext __context) {
    // Same hideProjects check as in rendering, so "psb" exists only when projects are shown.
    if (!(((Boolean) __context.getCurrentTemplateComponent().getTemplateParameters().get("hideProjects")))) {
      final Map<String, Object> childTemplateParameters_18j = new StringHashMap<Object>();
      childTemplateParameters_18j.put("counts", this.counts);
      childTemplateParameters_18j.put("wfSettings", this.projectsSettings);
      final TemplateComponent currentTemplateComponent_18j = __context.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent_18j;
      if (currentTemplateComponent_18j != null) {
        final String childTemplateName = "psb";
        childTemplateComponent_18j = __context.getOldChildTemplateComponent(childTemplateName);
        // Reuses the previous child when one exists, otherwise creates it. Here registration
        // happens inside the branch with a current component.
        if (childTemplateComponent_18j != null) {
          childTemplateComponent_18j.setTemplateParameters(childTemplateParameters_18j);
        } else {
          childTemplateComponent_18j = new WatchFoldersSideBar_HtmlTemplateComponent(currentTemplateComponent_18j, childTemplateName, childTemplateParameters_18j);
        }
        currentTemplateComponent_18j.addChildTemplateComponent(childTemplateComponent_18j.getTemplateName(), childTemplateComponent_18j);
      } else {
        // With no current component, the constructor that takes only parameters is used instead of
        // setting them afterwards.
        childTemplateComponent_18j = new WatchFoldersSideBar_HtmlTemplateComponent(childTemplateParameters_18j);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent_18j, __context);
    }
    // Tags sidebar tree, built without a condition.
    final Map<String, Object> childTemplateParameters1_18j = new StringHashMap<Object>();
    childTemplateParameters1_18j.put("counts", this.counts);
    childTemplateParameters1_18j.put("wfSettings", this.tagsSettings);
    final TemplateComponent currentTemplateComponent1_18j = __context.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1_18j;
    if (currentTemplateComponent1_18j != null) {
      final String childTemplateName1 = "tsb";
      childTemplateComponent1_18j = __context.getOldChildTemplateComponent(childTemplateName1);
      if (childTemplateComponent1_18j != null) {
        childTemplateComponent1_18j.setTemplateParameters(childTemplateParameters1_18j);
      } else {
        childTemplateComponent1_18j = new WatchFoldersSideBar_HtmlTemplateComponent(currentTemplateComponent1_18j, childTemplateName1, childTemplateParameters1_18j);
      }
      currentTemplateComponent1_18j.addChildTemplateComponent(childTemplateComponent1_18j.getTemplateName(), childTemplateComponent1_18j);
    } else {
      childTemplateComponent1_18j = new WatchFoldersSideBar_HtmlTemplateComponent(childTemplateParameters1_18j);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent1_18j, __context);
    // Saved-query sidebar tree.
    final Map<String, Object> childTemplateParameters2_18j = new StringHashMap<Object>();
    childTemplateParameters2_18j.put("counts", this.counts);
    childTemplateParameters2_18j.put("wfSettings", this.savedSearchSettings);
    final TemplateComponent currentTemplateComponent2_18j = __context.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent2_18j;
    if (currentTemplateComponent2_18j != null) {
      final String childTemplateName2 = "sqsb";
      childTemplateComponent2_18j = __context.getOldChildTemplateComponent(childTemplateName2);
      if (childTemplateComponent2_18j != null) {
        childTemplateComponent2_18j.setTemplateParameters(childTemplateParameters2_18j);
      } else {
        childTemplateComponent2_18j = new WatchFoldersSideBar_HtmlTemplateComponent(currentTemplateComponent2_18j, childTemplateName2, childTemplateParameters2_18j);
      }
      currentTemplateComponent2_18j.addChildTemplateComponent(childTemplateComponent2_18j.getTemplateName(), childTemplateComponent2_18j);
    } else {
      childTemplateComponent2_18j = new WatchFoldersSideBar_HtmlTemplateComponent(childTemplateParameters2_18j);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent2_18j, __context);
    // Edit dialog tree, given the same callback as in rendering.
    final Map<String, Object> childTemplateParameters3_18j = new StringHashMap<Object>();
    childTemplateParameters3_18j.put("onSaveOrDelete", ((_FunctionTypes._void_P1_E0<? super Entity>) ((Searches_HtmlTemplateComponent) __context.getCurrentTemplateComponent()).onSaveOrDelete()));
    final TemplateComponent currentTemplateComponent3_18j = __context.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent3_18j;
    if (currentTemplateComponent3_18j != null) {
      final String childTemplateName3 = "ewfd";
      childTemplateComponent3_18j = __context.getOldChildTemplateComponent(childTemplateName3);
      if (childTemplateComponent3_18j != null) {
        childTemplateComponent3_18j.setTemplateParameters(childTemplateParameters3_18j);
      } else {
        childTemplateComponent3_18j = new EditWatchFolderDialog_HtmlTemplateComponent(currentTemplateComponent3_18j, childTemplateName3, childTemplateParameters3_18j);
      }
      currentTemplateComponent3_18j.addChildTemplateComponent(childTemplateComponent3_18j.getTemplateName(), childTemplateComponent3_18j);
    } else {
      childTemplateComponent3_18j = new EditWatchFolderDialog_HtmlTemplateComponent(childTemplateParameters3_18j);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent3_18j, __context);
    // Menu tree, given only the current user.
    final Map<String, Object> childTemplateParameters4_18j = new StringHashMap<Object>();
    childTemplateParameters4_18j.put("user", ((Entity) __context.getCurrentTemplateComponent().getTemplateParameters().get("user")));
    final TemplateComponent currentTemplateComponent4_18j = __context.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent4_18j;
    if (currentTemplateComponent4_18j != null) {
      final String childTemplateName4 = "wfm";
      childTemplateComponent4_18j = __context.getOldChildTemplateComponent(childTemplateName4);
      if (childTemplateComponent4_18j != null) {
        childTemplateComponent4_18j.setTemplateParameters(childTemplateParameters4_18j);
      } else {
        childTemplateComponent4_18j = new WatchFolderMenu_HtmlTemplateComponent(currentTemplateComponent4_18j, childTemplateName4, childTemplateParameters4_18j);
      }
      currentTemplateComponent4_18j.addChildTemplateComponent(childTemplateComponent4_18j.getTemplateName(), childTemplateComponent4_18j);
    } else {
      childTemplateComponent4_18j = new WatchFolderMenu_HtmlTemplateComponent(childTemplateParameters4_18j);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent4_18j, __context);
  }



  /**
   * Closes the popup menu first, then opens the dialog for the chosen folder via the "ewfd" child.
   */
  private void showEditWatchFolderDialog(Entity watchFolder) {
    hideMenu();
    ((EditWatchFolderDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ewfd")).showDlg(watchFolder);
  }

  /**
   * Builds the callback given to the edit dialog. It captures this component so the callback can
   * reach the sidebars and the parent's parameter later.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> onSaveOrDelete() {
    final Searches_HtmlTemplateComponent t = this;
    return new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity folder) {
        // Tags go to the "tsb" sidebar. Every other folder type, projects included, goes to
        // "sqsb".
        final boolean isTag = DnqUtils._instanceOf(folder, "IssueTag");
        final WatchFoldersSideBar_HtmlTemplateComponent targetTemplate = (isTag ? TemplateComponent.<WatchFoldersSideBar_HtmlTemplateComponent>getChildrenTemplateComponents(t).get("tsb") : TemplateComponent.<WatchFoldersSideBar_HtmlTemplateComponent>getChildrenTemplateComponents(t).get("sqsb"));
        ((IssueFolderSidebarSettings) targetTemplate.getTemplateParameters().get("wfSettings")).setExpanded(true);
        // The target's settings are marked expanded before its counts are refreshed. The folder is
        // then passed to the "onWatchFolderSaveOrDelete" parameter, which the parent must supply,
        // because a missing entry fails with a NullPointerException at the invoke.
        targetTemplate.refreshCounts();
        ((_FunctionTypes._void_P1_E0) t.getTemplateParameters().get("onWatchFolderSaveOrDelete")).invoke(folder);
      }

    };
  }

  /**
   * Points the menu child at the folder, queues load then refresh of the menu, and then queues a
   * script that shows the popup next to that folder's toggle link.
   */
  private void showMenu(final Entity folder) {
    WatchFolderMenu_HtmlTemplateComponent.set$IssueFolder(TemplateComponent.<WatchFolderMenu_HtmlTemplateComponent>getChildrenTemplateComponents(this).get("wfm"), folder);
    // Load is queued before refresh, and both go before the script below, so the menu content is
    // in place when the popup opens.
    Widget.addCommandResponseSafe(TemplateComponent.<WatchFolderMenu_HtmlTemplateComponent>getChildrenTemplateComponents(this).get("wfm"), HtmlTemplate.load(TemplateComponent.<WatchFolderMenu_HtmlTemplateComponent>getChildrenTemplateComponents(this).get("wfm")));
    Widget.addCommandResponseSafe(TemplateComponent.<WatchFolderMenu_HtmlTemplateComponent>getChildrenTemplateComponents(this).get("wfm"), HtmlTemplate.refresh(TemplateComponent.<WatchFolderMenu_HtmlTemplateComponent>getChildrenTemplateComponents(this).get("wfm")));
    // The folder type picks the sidebar whose inner "wf" child owns the anchor link: IssueTag uses
    // "tsb", SavedQuery uses "sqsb", and anything else uses "psb".
    if (DnqUtils._instanceOf(folder, "IssueTag")) {
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          // The script has the form cr.findGlobal("<menu id>", []).show(false,
          // cr.findGlobal("<link id>", ["<folder>"])). Each inserted value is escaped with
          // JsStringUtil.stringLiteral.
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "wfMenu"))));
          builderContext.append("\", []).show(false, cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "tsb"), "wf"), "toggleMenuLink"))));
          builderContext.append("\", [\"");
          // The folder argument is the typeConvertManager's string form of the entity.
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(folder)));
          builderContext.append("\"]));");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }

      }, false, this)));
    } else if (DnqUtils._instanceOf(folder, "SavedQuery")) {
      // Same script as above, anchored to the saved-query sidebar's link.
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "wfMenu"))));
          builderContext.append("\", []).show(false, cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "sqsb"), "wf"), "toggleMenuLink"))));
          builderContext.append("\", [\"");
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(folder)));
          builderContext.append("\"]));");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }

      }, false, this)));
    } else {
      // Fallback branch for any other folder type, anchored to the projects sidebar's link.
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "wfMenu"))));
          builderContext.append("\", []).show(false, cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "psb"), "wf"), "toggleMenuLink"))));
          builderContext.append("\", [\"");
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(folder)));
          builderContext.append("\"]));");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }

      }, false, this)));
    }
  }

  /**
   * Queues a client script of the form cr.findGlobal("<menu id>", []).hide(), using the same
   * wfMenu widget id as showMenu.
   */
  private void hideMenu() {
    addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "wfMenu"))));
        builderContext.append("\", []).hide();");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }

    }, false, this)));
  }

  /**
   * Null-safe static accessor. It returns null for a null instance instead of throwing.
   */
  public static FolderCounts get$Counts(Searches_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.counts;
    }
    return null;
  }

  /**
   * Returns the stored value, or null without storing anything when the instance is null.
   */
  public static FolderCounts set$Counts(Searches_HtmlTemplateComponent instance, FolderCounts value) {
    if (instance != null) {
      instance.counts = value;
      return value;
    }
    return null;
  }

}
