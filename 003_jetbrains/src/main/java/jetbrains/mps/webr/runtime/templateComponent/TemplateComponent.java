/*
 * Base class for a tree of web template components: each one renders into a TBuilderContext, keeps
 * its child components by name, and dispatches client events and actions down the tree. A
 * component holds its parent link, its template parameters and variables, event handler and widget
 * maps that are built on first use, bound input values, and a queue of deferred JS commands. Most
 * public entry points run their work inside the component's ITransactionExecutor: prolog, start,
 * the work, handleException on failure, then epilog with the session that prolog returned. A
 * render pushes the component onto the builder context, resets state, runs the before-render
 * hooks, and sets the old children aside so the subclass render can register them again. Event
 * handling visits children first, then the component itself, and fills bound inputs from the
 * request once per tree root, just before the first handler runs.
 */
package jetbrains.mps.webr.runtime.templateComponent;

import jetbrains.exodus.core.util.StringBuilderSpinAllocator;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.util.StringInterner;
import jetbrains.exodus.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BaseApplication;
import webr.framework.runtime.response.JsCommandResponse;
import webr.framework.runtime.response.ResponseAction;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Subclasses must implement renderTemplate(Map, TBuilderContext) and may override the empty hooks
 * (initEventHandlers, doBeforeRender, doBuildComponentTree, doPopulateBindings and others) that
 * the final flow calls.
 */
public abstract class TemplateComponent implements Serializable, ITemplateComponent {
  /**
   * Shared immutable map returned when a component has no children; a put on it throws
   * UnsupportedOperationException, so callers must treat the returned children map as read-only.
   */
  private final static Map<String, TemplateComponent> EMPTY = Collections.emptyMap();
  /**
   * Key in templateVariables for a Boolean: true means the wrapper rendered in place of the
   * template's content, false or absent means the content itself was rendered.
   */
  public static final String LOADED_VAR_NAME = "$$$loaded$$$";
  protected static Log log = LogFactory.getLog(TemplateComponent.class);
  protected String templateName;
  protected String refName;
  protected Object callParam;
  /**
   * Null for the top of the tree; addChildTemplateComponent can replace it after construction.
   */
  protected TemplateComponent parentTemplateComponent;
  /**
   * Taken from the parent when the constructor gets null, so children normally share their
   * parent's controller.
   */
  protected final TemplateActionController templateActionController;
  private String refreshElementId;
  /**
   * Stays null until the first child is added; clearOldChildrenTemplateComponents resets it to
   * null before each render or tree build, so children must register again each time.
   */
  private Map<String, TemplateComponent> childrenTemplateComponents;
  /**
   * May remain null when no map is passed and initTemplateParameters returns null;
   * getTemplateParameters then throws.
   */
  private Map<String, Object> templateParameters;
  private Map<String, Object> templateVariables;
  /**
   * Only the root component's set is used, because getJsDependencies and addJsDependencies always
   * go through getRootTemplateComponent.
   */
  private Set<String> jsDependencies;

  /**
   * Plain event handlers and TemplateActionHandlers share the same per-name lists and are
   * separated by type on lookup; the map is built on first access, and that same access runs
   * initEventHandlers.
   */
  private Map<String, List<TemplateEventHandler>> eventHandlers;
  private Map<String, Widget> widgets;
  /**
   * Volatile because addCommandResponse creates it with double-checked locking on this;
   * prebuildCompositeCommandsContent drains it.
   */
  private volatile ConcurrentLinkedQueue<JsCommandResponse> deferredCommands;
  /**
   * Filled by registerInputValue during a render, cleared at the start of each render, and read by
   * populateBindingsNew when request values are applied.
   */
  private List<BoundValue> boundValues;
  protected IWrapper wrapper;
  /**
   * Set by initEventHandlers; runs before every render, after the template variables are set.
   */
  protected _FunctionTypes._void_P1_E0<TBuilderContext> beforeRenderHandler;

  /**
   * Set by createExecutor during init; its type decides isTreeRoot.
   */
  protected ITransactionExecutor executor;

  /**
   * True when there is no parent or the executor is a PerRequest, Long or None executor; false
   * otherwise, which includes the default InheritTransactionExecutor under a parent. Tree roots
   * hold their own populate parameters, and binding population stops recursing at them.
   */
  protected boolean isTreeRoot;
  /**
   * Request values waiting to be applied; setPopulateParameters stores them only on tree roots,
   * and the first handler that runs sets them back to null so population happens once.
   */
  private PopulateParameters populateParameters;

  /**
   * Construction runs initTemplateParameters and onEnter inside the executor. It opens a new
   * executor scope only when the thread has no session or has a different one; otherwise the work
   * joins the session already open.
   */
  protected TemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName) {
    if (templateActionController == null && parentTemplateComponent != null)
      this.templateActionController = parentTemplateComponent.templateActionController;
    else
      this.templateActionController = templateActionController;
    // Must run before the executor is read below, because init is where createExecutor assigns it.
    init(parentTemplateComponent, templateName);
    ITransactionExecutor exec = executor;
    // reuse the thread session when it already belongs to this executor
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    // A missing or foreign thread session means this constructor owns the scope, so it calls
    // prolog here and hands the returned session to epilog in the finally block.
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else
      useExec = false;
    try {
      if (useExec) {
        exec.start();
      }
      templateParameters = initTemplateParameters();
      onEnter();
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        // When this constructor owns the scope, a failure is reported through handleException and
        // surfaces as DoNothingException; newHandleEvent turns that exception into a null
        // response.
        throw new DoNothingException();
      }
      // Without an owned scope the error propagates unchanged if unchecked, or wrapped in
      // RuntimeException if checked.
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }

  }

  /**
   * Same flow as the other constructor, but a non-null parameter map passed in takes precedence
   * over initTemplateParameters.
   */
  protected TemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    if (templateActionController == null && parentTemplateComponent != null)
      this.templateActionController = parentTemplateComponent.templateActionController;
    else
      this.templateActionController = templateActionController;
    init(parentTemplateComponent, templateName);
    ITransactionExecutor exec = executor;
    // reuse the thread session when it already belongs to this executor
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else
      useExec = false;
    try {
      if (useExec) {
        exec.start();
      }
      if (templateParameters == null)
        this.templateParameters = initTemplateParameters();
      else
        this.templateParameters = templateParameters;
      onEnter();
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Final so every subclass gets the same parent, name, executor and tree-root setup. For example,
   * a child with the default InheritTransactionExecutor gets isTreeRoot false, and a child whose
   * createExecutor returns a LongTransactionExecutor gets true.
   */
  protected final void init(TemplateComponent parentTemplateComponent, String templateName) {
    this.parentTemplateComponent = parentTemplateComponent;
    this.templateName = StringInterner.intern(templateName);
    // createExecutor is overridable and runs while the superclass constructor is still executing,
    // so an override cannot rely on fields that the subclass's own initializers set.
    createExecutor();
    if (parentTemplateComponent == null ||
      executor instanceof PerRequestTransactionExecutor ||
      executor instanceof LongTransactionExecutor ||
      executor instanceof NoneTransactionExecutor) {
      isTreeRoot = true;
    } else if (executor instanceof InheritTransactionExecutor) {
      isTreeRoot = false;
    }
  }

  void setWrapper(IWrapper wrapper) {
    this.wrapper = wrapper;
  }

  /**
   * Callers use this to tell whether the component keeps a long-lived transaction rather than
   * joining the request's one.
   */
  public boolean hasLongTransactionExecutor() {
    return executor instanceof LongTransactionExecutor;
  }

  /**
   * The default null leaves templateParameters unset unless a map reaches the constructor or
   * setTemplateParameters.
   */
  protected Map<String, Object> initTemplateParameters() {
    return null;
  }

  /**
   * Components join the transaction of the controller serving the request unless they choose
   * another executor.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  /**
   * Resets template properties to their initial values; runs before each render.
   */
  protected void initTemplateProperties() {
  }

  /**
   * Puts the parameters the page gives its layout (title, CSS class...) into the shared map.
   */
  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
  }

  /**
   * The page's own access check, run with this component current in the builder context.
   */
  public boolean doHasAccess(TBuilderContext builderContext) {
    // With the default true, hasAccess(TBuilderContext) depends only on the controller's check.
    return true;
  }

  /**
   * Errors the framework knows become client commands; any other is rethrown.
   */
  protected void handleEventException(Throwable exception, boolean transactional) {
    // A checked exception is wrapped in RuntimeException before it is rethrown; when
    // ExceptionHandlingUtil.handleException returns false, nothing is thrown.
    if (ExceptionHandlingUtil.handleException(exception)) {
      if (exception instanceof RuntimeException) {
        throw (RuntimeException) exception;
      }
      throw new RuntimeException(exception);
    }
  }

  public void setRefName(String shortName) {
    this.refName = StringInterner.intern(shortName);
  }

  public String getRefName() {
    return refName;
  }

  public Object getCallParam() {
    return callParam;
  }

  public void setCallParam(Object refParam) {
    this.callParam = refParam;
  }

  /**
   * Called exactly once, from getEventHandlers when the map is first created; overrides register
   * handlers through addEventHandler here.
   */
  protected void initEventHandlers() {
  }

  protected void onEnter() {

  }

  /**
   * Only components with a SessionExecutor abort the thread's current transient session; destroy
   * calls this after it has destroyed the children.
   */
  protected void onDestroy() {
    if (executor instanceof SessionExecutor) {
      TransientStoreUtil.abort(DnqUtils.getCurrentTransientSession());
    }
  }

  private Map<String, Widget> getWidgets() {
    if (widgets == null) {
      widgets = new StringHashMap<Widget>();
    }
    return widgets;
  }

  /**
   * Creates and caches a Widget on a miss, so repeated calls with the same id return the same
   * instance.
   */
  public Widget getWidget(String widgetId) {
    Map<String, Widget> widgets = getWidgets();
    Widget w = widgets.get(widgetId);
    if (w == null) {
      w = new Widget(this, widgetId);
      widgets.put(widgetId, w);
    }
    return w;
  }

  /**
   * Null commands are ignored. Adding a command is refused while the controller of the window
   * being processed is prebuilding deferred commands, which keeps the queue from growing during
   * its own drain; commands for other windows, or added outside request processing, are queued.
   */
  public void addCommandResponse(JsCommandResponse cr) {
    if (cr != null) {
      if (deferredCommands == null) {
        // The second null check inside the lock stops two threads from each creating a queue and
        // losing the other's commands.
        synchronized (this) {
          if (deferredCommands == null) {
            deferredCommands = new ConcurrentLinkedQueue<JsCommandResponse>();
          }
        }
      }
      if (BaseApplication.isInsideRequestProcessing() &&
        ObjectUtils.equals(BaseApplication.getCurrentWindowId(), this.templateActionController.getWindowId()) &&
        this.templateActionController.isDeferredCommandsPrebuilding()) {
        throw new IllegalStateException("Can't add deferred command while prebuilding them.");
      }
      deferredCommands.add(cr);
    }
  }

  private Map<String, List<TemplateEventHandler>> getEventHandlers() {
    if (eventHandlers == null) {
      eventHandlers = new StringHashMap<List<TemplateEventHandler>>();
      // The map is assigned before initEventHandlers runs, so addEventHandler calls made from it
      // reach this same map instead of recursing.
      initEventHandlers();
    }
    return eventHandlers;
  }

  /**
   * Returns null when nothing is registered under the name; otherwise returns a lazy filtered view
   * that leaves out action handlers.
   */
  private Iterable<TemplateEventHandler> getEventHandlers(final String eventName) {
    final List<TemplateEventHandler> res = getEventHandlers().get(eventName);
    return res == null ? null : ListSequence.fromList(res).where(new IWhereFilter<TemplateEventHandler>() {
      public boolean accept(TemplateEventHandler it) {
        return !(it instanceof TemplateActionHandler);
      }
    });
  }

  /**
   * Mirror of the event lookup: null when nothing is registered, otherwise only the
   * TemplateActionHandlers under that name.
   */
  private Iterable<TemplateEventHandler> getTemplateActionHandlers(final String actionName) {
    List<TemplateEventHandler> list = getEventHandlers().get(actionName);
    return list == null ? null : ListSequence.fromList(list).where(new IWhereFilter<TemplateEventHandler>() {
      public boolean accept(TemplateEventHandler it) {
        return it instanceof TemplateActionHandler;
      }
    });
  }

  /**
   * Handlers stay in registration order within their name, and adding the same handler twice makes
   * it run twice.
   */
  protected void addEventHandler(final TemplateEventHandler eventHandler) {
    Map<String, List<TemplateEventHandler>> handlers = getEventHandlers();
    String eventName = eventHandler.getEventName();
    List<TemplateEventHandler> list = handlers.get(eventName);
    if (list == null) {
      list = ListSequence.<TemplateEventHandler>fromList(new jetbrains.mps.internal.collections.runtime.backports.LinkedList<TemplateEventHandler>());
      handlers.put(eventName, list);
    }
    list.add(eventHandler);
  }

  /**
   * A BoundValue gets the parameter name and comma flag and is remembered, so a later
   * populateBindingsNew can write request data into it. The return value is the input's current
   * value, or null for a null input, since instanceof is false for null.
   */
  public <T> T registerInputValue(InputValue<T> inputValue, String parameterName, boolean commaSeparated) {
    if (inputValue instanceof BoundValue) {
      BoundValue<T> boundValue = (BoundValue<T>) inputValue;
      boundValue.setParameterName(parameterName);
      boundValue.setCommaSeparated(commaSeparated);
      if (boundValues == null) {
        boundValues = ListSequence.<BoundValue>fromList(new ArrayList<BoundValue>());
      }
      ListSequence.fromList(boundValues).addElement(boundValue);
    }
    T value = null;
    if (inputValue != null) {
      value = inputValue.get();
    }
    return value;
  }

  public String getTemplateName() {
    return templateName;
  }

  public TemplateActionController getTemplateActionController() {
    // Walks up the parent chain only when this component's own controller is null.
    return templateActionController == null && this.getParentTemplateComponent() != null ? this.getParentTemplateComponent().getTemplateActionController() : templateActionController;
  }

  /**
   * Joins template names from the root down with dots; for root "Page", child "Form" and
   * grandchild "Email" the result is "Page.Form.Email". The pooled builder is returned in finally
   * even if a name lookup throws.
   */
  public String getTemplatePath() {
    StringBuilder builder = StringBuilderSpinAllocator.alloc();
    try {
      getTemplatePath(builder);
      return builder.toString();
    } finally {
      StringBuilderSpinAllocator.dispose(builder);
    }
  }

  /**
   * Recurses to the parent first so ancestor names come before this one.
   */
  private void getTemplatePath(StringBuilder builder) {
    TemplateComponent parent = parentTemplateComponent;
    if (parent == null) {
      builder.append(templateName);
    } else {
      parent.getTemplatePath(builder);
      builder.append('.');
      builder.append(templateName);
    }
  }

  public String getRefPath() {
    StringBuilder builder = StringBuilderSpinAllocator.alloc();
    try {
      getRefPath(builder);
      return builder.toString();
    } finally {
      StringBuilderSpinAllocator.dispose(builder);
    }
  }

  /**
   * Same traversal as the template path, but it joins refName values.
   */
  public void getRefPath(StringBuilder builder) {
    TemplateComponent parent = parentTemplateComponent;
    if (parent == null) {
      builder.append(refName);
    } else {
      parent.getRefPath(builder);
      builder.append('.');
      builder.append(refName);
    }
  }

  /**
   * Template path, a colon, then the event name; component "Page.Form" and event "submit" give
   * "Page.Form:submit".
   */
  public String getEventPath(String eventName) {
    StringBuilder builder = StringBuilderSpinAllocator.alloc();
    try {
      getTemplatePath(builder);
      builder.append(':');
      builder.append(eventName);
      return builder.toString();
    } finally {
      StringBuilderSpinAllocator.dispose(builder);
    }
  }

  /**
   * Extends this component's ref path with one more segment, for a child that has not been built
   * yet.
   */
  public String getRefPath(String componentShortName) {
    StringBuilder builder = StringBuilderSpinAllocator.alloc();
    try {
      getRefPath(builder);
      builder.append('.');
      builder.append(componentShortName);
      return builder.toString();
    } finally {
      StringBuilderSpinAllocator.dispose(builder);
    }
  }

  public String getFullLabeledInputName(String shortLabeledInputName) {
    StringBuilder builder = StringBuilderSpinAllocator.alloc();
    try {
      return getFullLabeledInputName(builder, shortLabeledInputName);
    } finally {
      StringBuilderSpinAllocator.dispose(builder);
    }
  }

  /**
   * Appends to the given builder and returns all its contents, so the builder must be empty for
   * the result to be just this name; for path "Page.Form" and "email" it gives "Page.Form.email".
   */
  protected String getFullLabeledInputName(StringBuilder builder, String shortLabeledInputName) {
    getTemplatePath(builder);
    builder.append('.');
    builder.append(shortLabeledInputName);
    return builder.toString();
  }

  /**
   * Follows parent links to the top; returns this when there is no parent.
   */
  public TemplateComponent getRootTemplateComponent() {
    TemplateComponent currentTemplateComponent = this;
    while (currentTemplateComponent.getParentTemplateComponent() != null) {
      currentTemplateComponent = currentTemplateComponent.getParentTemplateComponent();
    }
    return currentTemplateComponent;
  }

  public TemplateComponent getParentTemplateComponent() {
    return parentTemplateComponent;
  }

  private void setParentTemplateComponent(TemplateComponent parentTemplateComponent) {
    this.parentTemplateComponent = parentTemplateComponent;
  }

  /**
   * A second child under the same name replaces the first in the map; the child is reparented to
   * this component either way.
   */
  public void addChildTemplateComponent(String templateName, TemplateComponent childTemplateComponent) {
    if (childrenTemplateComponents == null) {
      childrenTemplateComponents = new StringHashMap<TemplateComponent>();
    }
    childrenTemplateComponents.put(templateName, childTemplateComponent);
    childTemplateComponent.setParentTemplateComponent(this);
  }

  public Map<String, TemplateComponent> getChildrenTemplateComponents() {
    // Returns the live map when one exists, so iteration sees later additions.
    return childrenTemplateComponents != null ? childrenTemplateComponents : EMPTY;
  }

  public Map<String, Object> getTemplateParameters() {
    if (templateParameters == null) {
      // The message names the parent, whose code passes parameters down to this child.
      throw new RuntimeException("No template parameters passed to child. Try to regenerate " + parentTemplateComponent);
    }
    return templateParameters;
  }

  /**
   * On the first call the given map itself becomes the parameter map, so later changes through
   * either reference are shared. Later calls copy entries in, overwriting entries with equal keys.
   */
  public void setTemplateParameters(Map<String, Object> newTemplateParameters) {
    if (templateParameters == null) {
      this.templateParameters = newTemplateParameters;
    } else {
      this.templateParameters.putAll(newTemplateParameters);
    }
  }

  public Map<String, Object> getTemplateVariables() {
    if (templateVariables == null) {
      templateVariables = new StringHashMap<Object>();
    }
    return templateVariables;
  }

  /**
   * Failures go to the executor's handleException instead of propagating from this method.
   */
  public void render(TBuilderContext builderContext) {
    TransientStoreSession tran = executor.prolog();
    try {
      executor.start();
      renderTemplate(builderContext);
    } catch (Throwable ex) {
      executor.handleException(ex);
    } finally {
      executor.epilog(tran);
    }

  }

  /**
   * Renders this component alone into a fresh builder context and returns the text (mail and
   * message bodies).
   */
  public String asString() {
    TBuilderContext builderContext = new TBuilderContext();
    render(builderContext);
    return builderContext.getText();
  }

  /**
   * True while a wrapper or HtmlTemplate.unload keeps this template out of the page.
   */
  public boolean isTemplateNotLoaded() {
    Boolean isNotLoaded = (Boolean) getTemplateVariables().get(LOADED_VAR_NAME);
    // A missing entry counts as loaded.
    return isNotLoaded != null && isNotLoaded;
  }

  /**
   * Renders this component alone with script includes enabled and the controller's window id. It
   * then adds template paths, response-time JS and the jQuery dependency, and appends a deferred
   * script whose document-ready callback holds the __JAVASCRIPT_CONTENT__ placeholder.
   */
  public String getRefreshContent() {
    TBuilderContext builderContext = new TBuilderContext();
    builderContext.setSkipScriptIncludes(false);
    builderContext.setWindowId(getTemplateActionController().getWindowId());
    render(builderContext);
    HtmlComponentUtil.addTemplatePaths(builderContext, this);
    HtmlComponentUtil.addResponseTimeJs(builderContext);
    LinkUtil.addScriptDependencies(builderContext, ListSequence.fromListAndArray(new ArrayList<String>(), new String[]
      {"jetbrains.mps.webr.jquery.jquery"}));
    builderContext.appendIndent();
    builderContext.append("<script type=\"text/javascript\"");
    builderContext.append(LinkUtil.DEFER_STRING);
    builderContext.append(">");
    builderContext.appendIndent();
    LinkUtil.addScriptDependencies(builderContext, ListSequence.fromListAndArray(new ArrayList<String>(), new String[]
      {"jetbrains.mps.webr.jquery.jquery"}));
    builderContext.appendIndent();
    builderContext.append("$(document).ready(function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.addContentPlaceholder("__JAVASCRIPT_CONTENT__");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.append("</script>");
    builderContext.appendNewLine();
    return builderContext.getText();
  }

  /**
   * The order matters. State from the last render is cleared, the component becomes current,
   * properties and variables are reset, handlers are ensured, and the before-render hooks run.
   * Only then are the children set aside, so the subclass render registers a fresh set of children
   * while the old map stays reachable on the context stack.
   */
  private void renderTemplate(TBuilderContext builderContext) {
    this.jsDependencies = null;
    this.boundValues = null;
    builderContext.pushCurrentTemplateComponent(this);
    initTemplateProperties();
    initTemplateVariables(templateParameters, builderContext);
    // Called for its side effect: the first call runs initEventHandlers, which sets
    // beforeRenderHandler before the check on the next line.
    getEventHandlers();
    if (beforeRenderHandler != null) {
      beforeRenderHandler.invoke(builderContext);
    }
    doBeforeRender(builderContext);
    Map<String, TemplateComponent> oldChildrenTemplateComponents = clearOldChildrenTemplateComponents();
    builderContext.pushOldChildrenTemplateComponents(oldChildrenTemplateComponents);
    renderTemplate(templateParameters, builderContext);
    // Pops happen in reverse push order so the context stacks stay balanced for the caller.
    builderContext.popOldChildrenTemplateComponents();
    builderContext.popCurrentTemplateComponent();
  }

  protected void doBeforeRender(TBuilderContext builderContext) {

  }

  protected void initTemplateVariables(Map<String, Object> templateParameters, TBuilderContext builderContext) {}

  protected abstract void renderTemplate(Map<String, Object> templateParameters, TBuilderContext builderContext);

  /**
   * Rebuilds the whole tree from the root into a fresh, discarded context under this component's
   * executor, to recreate children and their parameters without producing output.
   */
  void rebuildRootComponent() {
    TransientStoreSession tran = executor.prolog();
    try {
      executor.start();
      TBuilderContext builderContext = new TBuilderContext();
      this.getRootTemplateComponent().buildComponentTree(builderContext);
    } catch (Throwable ex) {
      executor.handleException(ex);
    } finally {
      executor.epilog(tran);
    }
  }

  /**
   * Uses the same child swap as rendering, but calls doBuildComponentTree; getTemplateParameters
   * throws if this component has no parameters.
   */
  private void buildComponentTree(TBuilderContext builderContext) {
    builderContext.pushCurrentTemplateComponent(this);
    Map<String, TemplateComponent> oldChildrenTemplateComponents = clearOldChildrenTemplateComponents();
    builderContext.pushOldChildrenTemplateComponents(oldChildrenTemplateComponents);
    doBuildComponentTree(getTemplateParameters(), builderContext);
    builderContext.popOldChildrenTemplateComponents();
    builderContext.popCurrentTemplateComponent();
  }

  protected void doBuildComponentTree(Map<String, Object> templateParameters, TBuilderContext builderContext) {

  }

  /**
   * Does nothing when the request carries no values for this template path. Otherwise it fills the
   * children first, skipping child tree roots because they populate their own subtree, then the
   * subclass bindings, then each BoundValue registered during the last render.
   */
  private void populateBindingsNew(PopulateParameters populateParameters) {
    if (!populateParameters.hasParameters(getTemplatePath())) {
      return;
    }
    for (TemplateComponent childTemplateComponent : Sequence.fromIterable(getChildrenTemplateComponents().values())) {
      if (!childTemplateComponent.isTreeRoot) {
        childTemplateComponent.populateBindingsNew(populateParameters);
      }
    }
    doPopulateBindings(getTemplateParameters(), populateParameters);
    if (boundValues != null) {
      final TemplateComponentProvider templateComponentProvider = new TemplateComponentProvider(this);
      for (BoundValue boundValue : ListSequence.fromList(boundValues)) {
        boundValue.populate(populateParameters, templateComponentProvider);
      }
    }
  }

  protected void doPopulateBindings(Map<String, Object> templateParameters, PopulateParameters populateParameters) {
  }

  /**
   * Path-based dispatch. A tree root that has pending request values applies them first, then the
   * children are asked in map order and the first non-null response wins; only then does this
   * component's doHandleEvent run. Failures go to handleException and give null.
   */
  @Deprecated
  public ResponseAction oldHandleEvent(String eventSource, String eventName) {
    TransientStoreSession tran = executor.prolog();
    try {
      executor.start();
      if (isTreeRoot && populateParameters != null) {
        populateBindingsNew(populateParameters);
        populateParameters = null;
      }
      ResponseAction responseAction = null;
      String templatePath = getTemplatePath();
      // Accepts the exact path or a descendant of it: with path "Page.Form", the source
      // "Page.Form.Save" matches but "Page.FormX" does not.
      if (eventSource.equals(templatePath) || eventSource.startsWith(templatePath + ".")) {
        for (TemplateComponent childTemplateComponent : Sequence.fromIterable(getChildrenTemplateComponents().values())) {
          responseAction = childTemplateComponent.oldHandleEvent(eventSource, eventName);
          if (responseAction != null) {
            return responseAction;
          }
        }
        responseAction = doHandleEvent(getTemplateParameters(), eventSource, eventName);
        if (responseAction != null) {
          return responseAction;
        }
      }
      return responseAction;
    } catch (Throwable ex) {
      executor.handleException(ex);
      return null;
    } finally {
      executor.epilog(tran);
    }
  }

  /**
   * Children prebuild first. Each component then drains its own queue, prebuilds each command and
   * adds it to the request's composite command with itself as the source.
   */
  protected void prebuildCompositeCommandsContent(TemplateActionController actionController) {
    TransientStoreSession tran = executor.prolog();
    try {
      executor.start();
      for (TemplateComponent childTemplateComponent : Sequence.fromIterable(getChildrenTemplateComponents().values())) {
        childTemplateComponent.prebuildCompositeCommandsContent(actionController);
      }
      if (deferredCommands != null) {
        // Polls at most the size seen at the start, so commands queued during the drain wait for
        // the next call, and an empty poll ends the loop early.
        int maxSize = deferredCommands.size();
        // The LinkedHashSet drops commands that are equal to earlier ones while keeping first-seen
        // order; three polled commands where the third equals the first give two prebuilt
        // commands.
        HashSet<JsCommandResponse> set = new LinkedHashSet<JsCommandResponse>();
        for (int i = 0; i < maxSize; i++) {
          JsCommandResponse command = deferredCommands.poll();
          if (command == null) {
            break;
          }
          set.add(command);
        }
        for (JsCommandResponse command : set) {
          if (command.isRequiresRebuildTemplateParameters()) {
            // A command that needs fresh parameters asks the controller to rebuild the root before
            // its content is built.
            actionController.rebuildRootIfNeeded();
          }
          command.prebuildContent();
          BaseApplication.getCompositeCommand().addCommand(command, this);
        }
      }
    } catch (Throwable ex) {
      executor.handleException(ex);
    } finally {
      executor.epilog(tran);
    }
  }

  /**
   * Stores the request values on the tree roots, then tries action handlers. Plain event handlers
   * run only when no action handler returned a response, and their outcome is never returned.
   */
  public ResponseAction newHandleEvent(String eventName, PopulateParameters populateParameters) {
    try {
      setPopulateParameters(populateParameters);
      ResponseAction ra = newHandleByActionHandlers(eventName, null);
      if (ra == null) {
        newHandleByEventHandlers(eventName, null);
      }
      return ra;
    } catch (DoNothingException e) {
      return null;
    }
  }

  /**
   * Visits the whole subtree, but only tree roots keep the reference, so each root later populates
   * its own non-root descendants.
   */
  private void setPopulateParameters(PopulateParameters populateParameters) {
    for (TemplateComponent child : Sequence.fromIterable(getChildrenTemplateComponents().values())) {
      child.setPopulateParameters(populateParameters);
    }
    if (isTreeRoot) {
      this.populateParameters = populateParameters;
    }
  }

  /**
   * Each component runs under its own executor. The nearest tree root at or above a component is
   * passed down, so any handler in its subtree populates that root's bindings.
   */
  private void newHandleByEventHandlers(String eventName, TemplateComponent treeRoot) {
    TransientStoreSession tran = executor.prolog();
    try {
      executor.start();
      TemplateComponent root = isTreeRoot ? this : treeRoot;
      for (TemplateComponent childTemplateComponent : Sequence.fromIterable(getChildrenTemplateComponents().values())) {
        childTemplateComponent.newHandleByEventHandlers(eventName, root);
      }
      doNewHandleEvent(eventName, root);
    } catch (Throwable ex) {
      executor.handleException(ex);
    } finally {
      executor.epilog(tran);
    }
  }

  /**
   * Depth-first, children before the component itself; the first non-null response stops the
   * search, so later siblings and this component's own actions do not run.
   */
  private ResponseAction newHandleByActionHandlers(String actionName, TemplateComponent treeRoot) {
    TransientStoreSession tran = executor.prolog();
    try {
      executor.start();
      TemplateComponent root = isTreeRoot ? this : treeRoot;
      for (TemplateComponent childTemplateComponent : Sequence.fromIterable(getChildrenTemplateComponents().values())) {
        ResponseAction ra = childTemplateComponent.newHandleByActionHandlers(actionName, root);
        if (ra != null) {
          return ra;
        }
      }
      return doNewHandleAction(actionName, root);
    } catch (Throwable ex) {
      executor.handleException(ex);
    } finally {
      executor.epilog(tran);
    }
    // Reached after an exception has gone to handleException, which makes the result null.
    return null;
  }

  /**
   * Request values are applied once, just before the first matching handler runs, and are then
   * cleared so later handlers in the same request do not overwrite user changes.
   */
  private void doNewHandleEvent(String eventName, TemplateComponent treeRoot) {
    Iterable<TemplateEventHandler> teh = getEventHandlers(eventName);
    if (teh != null && Sequence.fromIterable(teh).isNotEmpty()) {
      if (treeRoot.populateParameters != null) {
        treeRoot.populateBindingsNew(treeRoot.populateParameters);
        treeRoot.populateParameters = null;
      }
      for (TemplateEventHandler eh : Sequence.fromIterable(teh)) {
        if (eh instanceof TemplateActionHandler) {
          throw new IllegalArgumentException("Template action handler among event handlers for event: " + eventName);
        }
        eh.handle();
      }
    }
  }

  /**
   * Every child is finished even when an earlier one fails. Each failure is logged at warn level,
   * finish still runs on this component's executor, and then the last child failure is rethrown.
   */
  public void onFinishRequest() {
    RuntimeException ex = null;
    for (TemplateComponent component : Sequence.fromIterable(getChildrenTemplateComponents().values())) {
      try {
        component.onFinishRequest();
      } catch (RuntimeException e) {
        if (log.isWarnEnabled()) {
          log.warn("Exception while finish request", e);
        }
        ex = e;
      }
    }
    executor.finish();
    if (ex != null) {
      throw ex;
    }
  }

  public void destroy() {
    destroy(0);
  }

  /**
   * The timeout goes to the executor's start. A child failure ends the child loop, so later
   * children are not destroyed in this call. onDestroy still runs, and that child failure is
   * rethrown after epilog; failures from start or onDestroy go to handleException instead.
   */
  public void destroy(int timeout) {
    RuntimeException ex = null;
    TransientStoreSession old = executor.prolog();
    try {
      executor.start(timeout);
      try {
        for (TemplateComponent childTemplateComponent : Sequence.fromIterable(getChildrenTemplateComponents().values())) {
          childTemplateComponent.destroy(timeout);
        }
      } catch (RuntimeException e) {
        ex = e;
      }
      onDestroy();
    } catch (RuntimeException e2) {
      executor.handleException(e2);
    } finally {
      executor.epilog(old);
    }
    if (ex != null) {
      throw ex;
    }
  }

  /**
   * Action handlers run in registration order, and the first non-null response is returned right
   * away, so handlers after it do not run.
   */
  private ResponseAction doNewHandleAction(String actionName, TemplateComponent treeRoot) {
    Iterable<TemplateEventHandler> tah = getTemplateActionHandlers(actionName);
    if (tah != null && Sequence.fromIterable(tah).isNotEmpty()) {
      if (treeRoot.populateParameters != null) {
        treeRoot.populateBindingsNew(treeRoot.populateParameters);
        treeRoot.populateParameters = null;
      }
      for (TemplateEventHandler eh : tah) {
        if (!(eh instanceof TemplateActionHandler)) {
          throw new IllegalArgumentException("Template event handler among action handlers for action: " + actionName);
        }
        eh.handle();
        if (((TemplateActionHandler) eh).getResponseAction() != null) {
          return ((TemplateActionHandler) eh).getResponseAction();
        }
      }
    }
    return null;
  }

  /**
   * Default for the deprecated path-based dispatch: this component handles nothing.
   */
  protected ResponseAction doHandleEvent(Map<String, Object> templateParameters, String eventSource, String eventName) {
    return null;
  }

  /**
   * The controller fills the shared map first, then the page adds its layout entries, so a layout
   * entry overwrites a controller entry with the same key.
   */
  public void fillTemplateParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    TransientStoreSession tran = executor.prolog();
    try {
      executor.start();
      templateActionController.fillParameters(templateParameters, builderContext);
      fillLayoutParameters(templateParameters, builderContext);
    } catch (Throwable ex) {
      executor.handleException(ex);
    } finally {
      executor.epilog(tran);
    }
  }

  /**
   * Checks only the controller, using the caller's map; any failure is handled and read as no
   * access.
   */
  @Deprecated
  public boolean hasAccess(Map<String, Object> rootMap, TBuilderContext builderContext) {
    TransientStoreSession tran = executor.prolog();
    try {
      executor.start();
      return templateActionController.hasAccess(rootMap, builderContext);
    } catch (Throwable ex) {
      executor.handleException(ex);
      return false;
    } finally {
      executor.epilog(tran);
    }
  }

  public boolean hasAccess(TBuilderContext builderContext) {
    TransientStoreSession tran = executor.prolog();
    try {
      executor.start();
      // Short-circuits: doHasAccess runs only when the controller allows access; a failure in
      // either gives false.
      return templateActionController.hasAccess(templateParameters, builderContext) && doHasAccess(builderContext);
    } catch (Throwable ex) {
      executor.handleException(ex);
      return false;
    } finally {
      executor.epilog(tran);
    }
  }

  /**
   * Requires the exact template path, unlike the prefix match in oldHandleEvent, and equal names;
   * a null component or handler name gives false.
   */
  @Deprecated
  protected boolean canHandleEvent(String thisEventName, String eventName, String eventSource, TemplateComponent component) {
    if (component == null || thisEventName == null) {
      return false;
    }
    return eventSource.equals(component.getTemplatePath()) && thisEventName.equals(eventName);
  }

  /**
   * Hands back the current children, or EMPTY, and nulls the field, so addChildTemplateComponent
   * starts a new map during the render that follows.
   */
  protected Map<String, TemplateComponent> clearOldChildrenTemplateComponents() {
    Map<String, TemplateComponent> oldChildrenTemplateComponents = getChildrenTemplateComponents();
    childrenTemplateComponents = null;
    return oldChildrenTemplateComponents;
  }

  /**
   * Reads the root's set, so any component in the tree sees the same dependencies; with none it
   * returns an empty sequence.
   */
  public Iterable<String> getJsDependencies() {
    TemplateComponent root = getRootTemplateComponent();
    return root.jsDependencies != null ? root.jsDependencies : Sequence.<String>fromIterable(Collections.<String>emptyList());
  }

  /**
   * Names are interned and stored in the root's set, so the same dependency added from several
   * components is kept once.
   */
  public void addJsDependencies(Iterable<String> jsDepenedencies) {
    TemplateComponent root = getRootTemplateComponent();
    if (root.jsDependencies == null) {
      root.jsDependencies = SetSequence.<String>fromSet(new HashSet<String>());
    }
    for (String dep : jsDepenedencies) {
      SetSequence.fromSet(root.jsDependencies).addElement(StringInterner.intern(dep));
    }
  }

  public ResponseAction getDefaultResponse() {
    return ResponseFactory.getInstance().getDefaultResponse();
  }

  public String getRefreshElementId() {
    // Callers get an empty string, never null, when no id is set.
    return refreshElementId != null ? refreshElementId : "";
  }

  public void setRefreshElementId(String refreshElementId) {
    this.refreshElementId = StringInterner.intern(refreshElementId);
  }

  public TemplateComponent getChild(String name) {
    // Null-safe lookup that, unlike getChildrenTemplateComponents, does not substitute EMPTY.
    return this.childrenTemplateComponents == null ? null : this.childrenTemplateComponents.get(name);
  }

  /**
   * Returns true when the wrapper rendered in place of the content, so the caller should skip its
   * own markup. The wrapper's decision is cached under LOADED_VAR_NAME and asked only while that
   * entry is absent; without a wrapper the entry is set to false.
   */
  protected boolean tryRenderHidden(Map<String, Object> rootMap, TBuilderContext builderContext, String id) {
    Boolean isNotLoadedInitially = (Boolean) this.getTemplateVariables().get(LOADED_VAR_NAME);
    IWrapper wrapper = this.wrapper;
    if (wrapper != null) {
      if (isNotLoadedInitially == null) {
        try {
          // The wrapper decides with this component popped, so it sees the enclosing component as
          // current; the finally block restores the stack even if the wrapper throws.
          builderContext.popCurrentTemplateComponent();
          isNotLoadedInitially = !wrapper.shouldRenderUnWrapped(builderContext);
        } finally {
          builderContext.pushCurrentTemplateComponent(this);
          templateVariables.put(LOADED_VAR_NAME, isNotLoadedInitially);
        }
      }
      if (isNotLoadedInitially) {
        wrapper.renderTemplate(rootMap, builderContext, id);
        return true;
      } else {
        return false;
      }
    } else {
      // getTemplateVariables above has already created the map, so the field is non-null here.
      templateVariables.put(LOADED_VAR_NAME, false);
      return false;
    }
  }

  /**
   * At this level the call only delegates up the parent chain and returns null at the top, so a
   * non-null result can come only from an ancestor that overrides it.
   */
  public TemplateComponent getNestedTemplateComponent() {
    TemplateComponent result = null;
    TemplateComponent parentTemplateComponent = this.getParentTemplateComponent();
    if (parentTemplateComponent != null) {
      result = parentTemplateComponent.getNestedTemplateComponent();
    }
    return result;
  }

  /**
   * Null-safe form for generated code; the unchecked cast trusts the caller's element type.
   */
  public static <T extends TemplateComponent> Map<String, T> getChildrenTemplateComponents(TemplateComponent instance) {
    if (instance == null) {
      return (Map<String, T>) EMPTY;
    }
    return (Map<String, T>) (instance.childrenTemplateComponents != null ? instance.childrenTemplateComponents : EMPTY);
  }

  public static Widget getWidget(TemplateComponent instance, String widgetId) {
    // a child not built yet (e.g. a page loaded later) has no widgets
    if (instance == null) {
      return null;
    }
    // Creates and caches the widget when it is missing, as the instance method does.
    return instance.getWidget(widgetId);
  }

  public static TemplateComponent getChildTemplateComponent(TemplateComponent instance, String name) {
    if (instance == null) {
      return null;
    }
    return instance.getChild(name);
  }

  /**
   * Builds the instance's tree inside that instance's own executor; failures go to its
   * handleException.
   */
  protected static void buildComponentTree(TemplateComponent instance, TBuilderContext builderContext) {
    TransientStoreSession tran = instance.executor.prolog();
    try {
      instance.executor.start();
      instance.buildComponentTree(builderContext);
    } catch (Throwable ex) {
      instance.executor.handleException(ex);
    } finally {
      instance.executor.epilog(tran);
    }
  }

  /**
   * Renders with the instance's own executor into the caller's context, like render but starting
   * from a static call.
   */
  public static void buildTemplateComponent(TemplateComponent instance, TBuilderContext builderContext) {
    TransientStoreSession tran = instance.executor.prolog();
    try {
      instance.executor.start();
      instance.renderTemplate(builderContext);
    } catch (Throwable ex) {
      instance.executor.handleException(ex);
    } finally {
      instance.executor.epilog(tran);
    }
  }

  /**
   * The template name is mapped to a class name by the templateJsDependencyManager bean, and the
   * class is built with its no-argument constructor. For an InstantiationException only its cause
   * is wrapped; every other failure is wrapped whole.
   */
  public static TemplateComponent create(String templateName) {
    try {
      return (TemplateComponent) Class.forName(((TemplateJsDependencyManager) ServiceLocator.getBean("templateJsDependencyManager")).getTemplateClassName(templateName)).newInstance();
    } catch (InstantiationException e1) {
      throw new RuntimeException(e1.getCause());
    } catch (Exception e2) {
      throw new RuntimeException(e2);
    }
  }

  /**
   * The class must declare a public constructor taking (TemplateComponent, String, Map), because
   * getConstructor finds only public ones. An exception thrown by that constructor arrives wrapped
   * in InvocationTargetException inside the RuntimeException.
   */
  public static TemplateComponent create(String templateName, TemplateComponent parentTemplateComponent, String refTemplateName, Map<String, Object> templateParameters) {
    try {
      return (TemplateComponent) Class.forName(((TemplateJsDependencyManager) ServiceLocator.getBean("templateJsDependencyManager")).getTemplateClassName(templateName)).getConstructor(TemplateComponent.class, String.class, Map.class).newInstance(parentTemplateComponent, refTemplateName, templateParameters);
    } catch (InstantiationException e1) {
      throw new RuntimeException(e1.getCause());
    } catch (Exception e2) {
      throw new RuntimeException(e2);
    }
  }
}
