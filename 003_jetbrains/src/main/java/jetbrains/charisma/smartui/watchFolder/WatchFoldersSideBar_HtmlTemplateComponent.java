/*
 * Renders a collapsible sidebar panel that lists watch-folder entities as HTML, with one nested
 * WatchFolder_HtmlTemplateComponent per folder, and handles the client events that expand the
 * panel, show or hide irrelevant folders, and update per-folder counts. Its state comes from the
 * template parameters "wfSettings", "project" and "counts", plus two template variables: "inited",
 * which records whether the list has been rendered on the client, and "watchFolders", which caches
 * the folder list. getWatchFolders fills that cache on demand, and refreshCounts clears it so the
 * next render uses the current filter. Each public action runs inside the component's transaction
 * executor, either joining the thread's session or opening and closing its own.
 */
package jetbrains.charisma.smartui.watchFolder;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientStoreSession;

import java.util.HashMap;
import java.util.Map;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Expects "wfSettings" to hold a WatchFolderSidebarSettings, "project" an Entity and "counts" a
 * FolderCounts. Every use casts straight from the parameter map, so another type there fails with
 * ClassCastException, and a missing "wfSettings" fails with NullPointerException when it is
 * dereferenced.
 */
public class WatchFoldersSideBar_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Constructors differ only in which of controller and parent are passed to the superclass; the
   * missing one is null.
   */
  public WatchFoldersSideBar_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public WatchFoldersSideBar_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public WatchFoldersSideBar_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public WatchFoldersSideBar_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The two parent-less constructors fix the template name to "WatchFoldersSideBar".
   */
  public WatchFoldersSideBar_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "WatchFoldersSideBar", templateParameters);
  }

  public WatchFoldersSideBar_HtmlTemplateComponent() {
    super(null, null, "WatchFoldersSideBar");
  }

  @Override
  protected void initEventHandlers() {
    // Flipping the irrelevant flag alone would not change the list, because getWatchFolders serves
    // the cached "watchFolders" variable. refreshCounts clears that cache, recomputes the list
    // under the new flag and re-renders the panel.
    addEventHandler(new TemplateEventHandler(getWidget("toggleShowAll").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((WatchFolderSidebarSettings) WatchFoldersSideBar_HtmlTemplateComponent.this.getTemplateParameters().get("wfSettings")).setIrrelevantShow(!((WatchFolderSidebarSettings) WatchFoldersSideBar_HtmlTemplateComponent.this.getTemplateParameters().get("wfSettings")).isIrrelevantShown());
        WatchFoldersSideBar_HtmlTemplateComponent.this.refreshCounts();
      }
    }));
    // Each remaining handler maps a "methodCall_" event path to the public method of the same name
    // so the client can call it; the list returned by getWatchFolders is discarded here.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_toggle")) {
      @Override
      public void handle() {
        WatchFoldersSideBar_HtmlTemplateComponent.this.toggle();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_getWatchFolders")) {
      @Override
      public void handle() {
        WatchFoldersSideBar_HtmlTemplateComponent.this.getWatchFolders();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_updateCountsTick")) {
      @Override
      public void handle() {
        WatchFoldersSideBar_HtmlTemplateComponent.this.updateCountsTick();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_refreshCounts")) {
      @Override
      public void handle() {
        WatchFoldersSideBar_HtmlTemplateComponent.this.refreshCounts();
      }
    });
  }

  @Override
  protected void createExecutor() {
    // toggle, getWatchFolders, updateCountsTick and refreshCounts all read this executor to decide
    // whether to join the thread's session or open their own.
    executor = new InheritTransactionExecutor();
  }

  @Override
  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  @Override
  protected void onEnter() {
    // "inited" starts equal to the expanded flag, so a panel rendered expanded already has its
    // list on the client. toggle unboxes this value, so onEnter must run before any toggle event.
    // For example, if the panel starts collapsed, inited is false; the first toggle expands it and
    // calls refreshCounts, which sets inited to true; later toggles only flip the CSS class.
    getTemplateVariables().put("inited", ((WatchFolderSidebarSettings) getTemplateParameters().get("wfSettings")).isExpanded());
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The same labeled input name is used for the outer div's id below, and setRefreshElementId
    // records it for later refreshes. When tryRenderHidden returns true, nothing else is written.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchFoldersSideBar")});
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("watchFoldersSideBar"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchFoldersSideBar"))));
    builderContext.append("\"");
    // "active" is added only while expanded; toggle's JavaScript flips this same class on the
    // client, so server-rendered and client state use one marker.
    builderContext.append(" class=\"jt-list-container ");
    if (((WatchFolderSidebarSettings) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wfSettings")).isExpanded()) {
      builderContext.append("active");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("watchFolderSideBarTitleDiv"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchFolderSideBarTitleDiv"))));
    builderContext.append("\"");
    builderContext.append(" class=\"title\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The name is HTML-escaped in both places it appears. The count in parentheses is taken from
    // getAllWatchFolders, so it ignores the irrelevant filter and the project.
    builderContext.append(HtmlStringUtil.html(((WatchFolderSidebarSettings) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wfSettings")).getName()));
    builderContext.append(" <span title=\"Number of ");
    builderContext.append(HtmlStringUtil.html(((WatchFolderSidebarSettings) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wfSettings")).getName()));
    builderContext.append("\" class=\"light\">(");
    builderContext.append(HtmlStringUtil.html(Integer.valueOf(QueryOperations.getSize(((WatchFolderSidebarSettings) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wfSettings")).getAllWatchFolders()))));
    builderContext.append(")</span>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // When collapsed, only the title div is emitted and no child components are built for this
    // render.
    if (((WatchFolderSidebarSettings) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wfSettings")).isExpanded()) {
      builderContext.appendIndent();
      builderContext.append("<ul class=\"jt-list\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // getWatchFolders is called once for the emptiness check and again for the loop; the second
      // call returns the cached "watchFolders" value, so the list is queried only once until the
      // cache is cleared.
      if (!(QueryOperations.isEmpty(((WatchFoldersSideBar_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getWatchFolders()))) {
        for (Entity watchFolder : ((WatchFoldersSideBar_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getWatchFolders()) {
          builderContext.appendIndent();
          builderContext.append("<li class=\"jt-list-item\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          {
            // Every row gets the same user, project and FolderCounts object from this component's
            // parameters; only "folder" differs per row.
            Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
            childTemplateParameters.put("user", ((WatchFolderSidebarSettings) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wfSettings")).getUser());
            childTemplateParameters.put("project", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project"));
            childTemplateParameters.put("folder", watchFolder);
            childTemplateParameters.put("counts", (FolderCounts) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("counts"));
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent;
            if (currentTemplateComponent != null) {
              // Every row uses the child name "wf". A child found by getOldChildTemplateComponent
              // is reused with its parameters replaced by this row's map; otherwise a new one is
              // created under the current component.
              String childTemplateName = "wf";
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent == null) {
                childTemplateComponent = new WatchFolder_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
              } else {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              }
            } else {
              // Without a current component, the child is created standalone and its parameters
              // are set afterwards.
              childTemplateComponent = new WatchFolder_HtmlTemplateComponent();
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
            childTemplateComponent.setRefName("wf");
            TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
            if (parentComponent != null) {
              parentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            }
            // The child's HTML is written inline into the same builder, between this row's li
            // tags.
            TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
          }
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</li>");
          builderContext.appendNewLine();
        }
      } else {
        // Empty-list message: "No relevant <name>" while irrelevant folders are hidden, or "No
        // <name>" while they are shown.
        builderContext.appendIndent();
        builderContext.append("<li class=\"jt-list-item\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<span>No ");
        builderContext.append(HtmlStringUtil.html(((WatchFolderSidebarSettings) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wfSettings")).isIrrelevantShown() ? "" : "relevant "));
        builderContext.append(HtmlStringUtil.html(((WatchFolderSidebarSettings) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wfSettings")).getName()));
        builderContext.append("</span>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</li>");
        builderContext.appendNewLine();
      }
      // The show/hide link row appears only when the settings allow irrelevant folders for this
      // project; its anchor is the "toggleShowAll" widget wired in initEventHandlers.
      if (((WatchFolderSidebarSettings) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wfSettings")).canShowIrrelevant((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project"))) {
        builderContext.appendIndent();
        builderContext.append("<li class=\"jt-list-item\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("toggleShowAll"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("toggleShowAll"))));
        builderContext.append("\"");
        builderContext.append(" class=\"miniaturizer\"");
        builderContext.append(" href=\"javascript:void(0)\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // While irrelevant folders are shown, the link offers to hide them; otherwise it shows how
        // many are hidden.
        if (((WatchFolderSidebarSettings) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wfSettings")).isIrrelevantShown()) {
          builderContext.appendIndent();
          builderContext.append("&lt; Hide irrelevant");
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          builderContext.append("Show other ");
          // The hidden count is the size of all folders minus the size of the project's folders,
          // both queried afresh rather than read from the cache. For example, 7 total and 3 for
          // the project gives "Show other 4 >".
          builderContext.append(HtmlStringUtil.html(Integer.valueOf(QueryOperations.getSize(((WatchFolderSidebarSettings) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wfSettings")).getAllWatchFolders()) - QueryOperations.getSize(((WatchFolderSidebarSettings) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wfSettings")).getWatchFolders((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project"))))));
          builderContext.append(" &gt;");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</li>");
        builderContext.appendNewLine();
      }
      // Closes the list opened for the expanded state; the indent decrease pairs with the increase
      // after the ul tag.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</ul>");
      builderContext.appendNewLine();
    }
    // Closes the outer div; this decrease pairs with the increase made after the opening div tag.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Builds the same child components as renderTemplate, under the same condition (expanded and a
    // non-empty list), but writes no HTML. This keeps the component tree matching what a render
    // would produce.
    if (((WatchFolderSidebarSettings) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wfSettings")).isExpanded() && !(QueryOperations.isEmpty(((WatchFoldersSideBar_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getWatchFolders()))) {
      for (Entity watchFolder : ((WatchFoldersSideBar_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getWatchFolders()) {
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("user", ((WatchFolderSidebarSettings) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wfSettings")).getUser());
        childTemplateParameters.put("project", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project"));
        childTemplateParameters.put("folder", watchFolder);
        childTemplateParameters.put("counts", (FolderCounts) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("counts"));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "wf";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            // The reuse rule matches the render loop: an old "wf" child gets this row's
            // parameters, and otherwise a new child is created with them.
            childTemplateComponent = new WatchFolder_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          // The child is registered with the parent before its own subtree is built.
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          // The parameter-taking constructor gives the standalone child the fixed name
          // "WatchFolder"… of its own class, with no parent.
          childTemplateComponent = new WatchFolder_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
  }

  @Override
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Does nothing unless the settings are collapsable. After flipping the expanded flag, it sends a
   * client-side class toggle when the list is already inited. Otherwise, if the panel is now
   * expanded, it calls refreshCounts so the list is built and rendered for the first time. If the
   * panel is not inited and is now collapsed, no response is queued.
   */
  public void toggle() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transactionSession = transactionExecutor.getThreadSession();
    boolean useExecutor;
    // If the thread already runs in this executor's session, the method joins it and leaves start
    // and epilog to the outer caller. Otherwise prolog opens a session, start runs inside try, and
    // epilog in finally always closes that same session, even on failure.
    if (transactionSession != null && transactionSession == transactionExecutor.getSession()) {
      useExecutor = false;
    } else {
      transactionSession = transactionExecutor.prolog();
      useExecutor = true;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      // The wfSettings object is mutated directly; the new expanded state is read back from it in
      // the branches below.
      if (((WatchFolderSidebarSettings) getTemplateParameters().get("wfSettings")).isCollapsable()) {
        ((WatchFolderSidebarSettings) getTemplateParameters().get("wfSettings")).setExpanded(!((WatchFolderSidebarSettings) getTemplateParameters().get("wfSettings")).isExpanded());
        if ((Boolean) getTemplateVariables().get("inited")) {
          addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("$(cr.findGlobal(\"");
              // The widget id is escaped with stringLiteral before being placed inside the quoted
              // JavaScript argument.
              builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("watchFoldersSideBar").getWidgetId()));
              builderContext.append("\", [])).toggleClass(\"active\");");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }, false, this)));
        } else if (((WatchFolderSidebarSettings) getTemplateParameters().get("wfSettings")).isExpanded()) {
          this.refreshCounts();
        }
      }
    } catch (Throwable ex) {
      // When this method owns the session, the executor handles the error and DoNothingException
      // is thrown instead. When it has joined an outer session, a RuntimeException is rethrown
      // unchanged and a checked one is wrapped, so the outer caller's handling sees it.
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(transactionSession);
      }
    }
  }

  /**
   * Returns the cached folder list, computing it on first use. When irrelevant folders are shown
   * it uses all folders, otherwise only those for the "project" parameter. A null cache means "not
   * computed", so if the settings return null the list is recomputed on every call.
   */
  public Iterable<Entity> getWatchFolders() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transactionSession = transactionExecutor.getThreadSession();
    boolean useExecutor;
    if (transactionSession != null && transactionSession == transactionExecutor.getSession()) {
      useExecutor = false;
    } else {
      transactionSession = transactionExecutor.prolog();
      useExecutor = true;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      if ((Iterable<Entity>) getTemplateVariables().get("watchFolders") == null) {
        // The filter flag is read only when the cache is empty, so later flag changes take effect
        // only after refreshCounts clears "watchFolders".
        getTemplateVariables().put("watchFolders", ((WatchFolderSidebarSettings) getTemplateParameters().get("wfSettings")).isIrrelevantShown() ? ((WatchFolderSidebarSettings) getTemplateParameters().get("wfSettings")).getAllWatchFolders() : ((WatchFolderSidebarSettings) getTemplateParameters().get("wfSettings")).getWatchFolders((Entity) getTemplateParameters().get("project")));
      }
      return (Iterable<Entity>) getTemplateVariables().get("watchFolders");
    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(transactionSession);
      }
    }
  }

  /**
   * Passes an empty map to FolderCounts.update, then builds one JavaScript statement for each
   * entry the map holds afterwards, and only then calls executeCommand. With no entries, the
   * script contains only indentation and blank lines.
   */
  public void updateCountsTick() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transactionSession = transactionExecutor.getThreadSession();
    boolean useExecutor;
    if (transactionSession != null && transactionSession == transactionExecutor.getSession()) {
      useExecutor = false;
    } else {
      transactionSession = transactionExecutor.prolog();
      useExecutor = true;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      // The map is final so the closure below can read it after update has run.
      final Map<Entity, Integer> updated = MapSequence.fromMap(new HashMap<Entity, Integer>());
      ((FolderCounts) getTemplateParameters().get("counts")).update(updated);
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          for (Entity watchFolder : SetSequence.fromSet(MapSequence.fromMap(updated).keySet())) {
            // The unboxed count is turned into a string and escaped as a JavaScript literal before
            // use.
            final int c = (Integer) MapSequence.fromMap(updated).get(watchFolder);
            builderContext.appendIndent();
            builderContext.append("$(\"#\" + \"");
            // The target element's id is the "ic" parameter string for the folder, used with "#"
            // as an id selector; its text is replaced by the count.
            builderContext.append(ParameterUtil.getParameterString("ic", new Object[]{watchFolder}));
            builderContext.append("\").text(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(String.valueOf(c)));
            builderContext.append("\");");
            builderContext.appendNewLine();
          }
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this)));
      ((FolderCounts) getTemplateParameters().get("counts")).executeCommand();
    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(transactionSession);
      }
    }
  }

  /**
   * Marks the list as inited and clears the cached list. It then recomputes the list under the
   * current filter, asks FolderCounts to count each folder, runs executeCommand, and queues a
   * refresh of this whole component. Clearing the cache before the loop makes the counts and the
   * refreshed HTML use the same, new folder list.
   */
  public void refreshCounts() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transactionSession = transactionExecutor.getThreadSession();
    boolean useExecutor;
    if (transactionSession != null && transactionSession == transactionExecutor.getSession()) {
      useExecutor = false;
    } else {
      transactionSession = transactionExecutor.prolog();
      useExecutor = true;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      // Setting "inited" here makes later toggle calls flip the CSS class instead of refreshing
      // again.
      getTemplateVariables().put("inited", true);
      getTemplateVariables().put("watchFolders", null);
      // This inner getWatchFolders call makes its own session check before recomputing the list,
      // since the cache was just cleared.
      for (Entity watchFolder : Sequence.fromIterable(this.getWatchFolders())) {
        ((FolderCounts) getTemplateParameters().get("counts")).count(watchFolder);
      }
      ((FolderCounts) getTemplateParameters().get("counts")).executeCommand();
      // The refresh is queued after the counts command so the re-rendered HTML follows the
      // counting work.
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(transactionSession);
      }
    }
  }

  /**
   * Reuses the old child component registered under templateName, or creates a new one under the
   * current component, or a standalone one if there is none. In every case the given parameters
   * replace any the component already had.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent templateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new WatchFoldersSideBar_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new WatchFoldersSideBar_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
