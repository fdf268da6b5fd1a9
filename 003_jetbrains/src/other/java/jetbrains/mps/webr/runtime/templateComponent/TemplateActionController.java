/*
 * Renders a root template component and routes browser events to it, one request at a time. Each
 * entry point calls beginResponse, which queues the calling thread and blocks until it is first.
 * endResponse runs the component's finish hook and releases the next thread. Rendering hands the
 * release to the response's completion callback, while event handling and exit release in finally.
 * destroy first tries briefly to tear down, then retries from a shared timer.
 */
package jetbrains.mps.webr.runtime.templateComponent;

import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.ControllerOperations;
import webr.framework.runtime.response.ResponseAction;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.StreamBuilderContext;
import webr.framework.textBuilder.TBuilderContext;

public abstract class TemplateActionController extends ActionController {
  /**
   * A single timer, and so a single background thread, shared by all controllers for retrying
   * destruction.
   */
  private static Timer destoryControllerTimer = new Timer();

  private static int destroyControllerRetryTimeout = 1000;
  protected static Log log = LogFactory.getLog(TemplateActionController.class);

  protected TemplateComponent rootTemplateComponent;
  private boolean deferredCommandsPrebuilding;

  /**
   * FIFO of threads waiting to serve a request. The head is the only one allowed to run, and
   * endResponse is the only place that removes it.
   */
  private Queue<Thread> threadQueue = new LinkedList<Thread>();
  /**
   * Reset at each prebuild pass, so the root is rebuilt at most once per pass.
   */
  private boolean rootWasRebuilt;

  public TemplateActionController(String actionName, String windowId, ActionFactory actionFactory) {
    super(actionName, windowId, actionFactory);
  }

  @Override
  protected ResponseAction doEnterAction() {
    return getRootTemplateRenderResponseAction(true);
  }

  @Override
  protected ResponseAction doRefreshAction() {
    return getRootTemplateRenderResponseAction(false);
  }

  public boolean hasAccess(Map<String, Object> rootMap, TBuilderContext builderContext) {
    return true;
  }

  /**
   * Fill parameters for root template
   */
  public void fillParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {

  }

  private ResponseAction getRootTemplateRenderResponseAction(boolean firstRendering) {
    beginResponse();
    try {
      TBuilderContext builderContext = StreamBuilderContext.create(isStreamedOutput());
      builderContext.setWindowId(getWindowId());

      // Only the first rendering builds the component; a refresh reuses the one built by the
      // earlier enter action.
      if (firstRendering) {
        rootTemplateComponent = createTemplateComponent(builderContext);
        //No root component means access to the template is forbidden.
        if (rootTemplateComponent == null) {
          // The slot is released before returning, because no response callback is created on this
          // path.
          ResponseAction forbiddenResponse = getForbiddenResponse();
          endResponse();
          return forbiddenResponse;
        }
      }

      String currentLayoutName;
      String currentTemplateName;

      // For a layout root the context gets the layout's name and its nested template's name;
      // otherwise the layout name is null.
      if (rootTemplateComponent instanceof LayoutComponent) {
        LayoutComponent layoutComponent = (LayoutComponent) rootTemplateComponent;
        currentLayoutName = layoutComponent.getTemplateName();
        currentTemplateName = layoutComponent.getNestedTemplateComponent().getTemplateName();
      } else {
        currentLayoutName = null;
        currentTemplateName = rootTemplateComponent.getTemplateName();
      }
      builderContext.setCurrentTemplateName(currentTemplateName);
      builderContext.setCurrentLayoutName(currentLayoutName);

      ResponseAction responseAction = ResponseFactory.getInstance().getHtmlRenderResponseAction(
          rootTemplateComponent,
          builderContext,
          new _FunctionTypes._void_P0_E0() {
            public void invoke() {
              endResponse();
            }
          });
      return responseAction;
    }
    catch (Throwable e) {
      endResponse();
      throw e;
    }
  }

  /**
   * Create template component for root template
   */
  abstract protected TemplateComponent createTemplateComponent(TBuilderContext builderContext);


  public boolean allowAnonymous() {
    return false;
  }

  public ResponseAction handleEvent(String eventSource, String eventName) {
    beginResponse();
    try {
      return handleEventImpl(eventSource, eventName);
    } finally {
      endResponse();
    }
  }

  protected ResponseAction handleEventImpl(String eventSource, String eventName) {
    if (log.isTraceEnabled()) {
      log.trace("Handle event [" + eventName + "] in action [" + getActionName() + "]");
    }

    // Three handlers are tried in order, each only when the previous one returned null: the
    // component's new handler with the request parameters, its old handler, then doHandleEvent.
    ResponseAction responseAction = rootTemplateComponent.newHandleEvent(eventName, new PopulateParameters(BaseApplication.getRequest()));

    if (responseAction == null) {
      responseAction = rootTemplateComponent.oldHandleEvent(eventSource, eventName);

      if (responseAction == null) {
        responseAction = doHandleEvent(eventSource, eventName);
      }
    }

    // Runs whether or not a handler answered, so pending composite commands are always prebuilt.
    processAjaxCommand();

    // The default response is used only when nothing answered and no composite command is pending.
    if (responseAction == null && BaseApplication.getCompositeCommand().isEmpty()) {
      responseAction = ControllerOperations.getDefaultResponseAction();
    }
    return responseAction;
  }

  protected void processAjaxCommand() {
    rootWasRebuilt = false;
    // Re-entering during a prebuild throws IllegalStateException. The flag is cleared in finally
    // even if the prebuild fails.
    if (!deferredCommandsPrebuilding) {
      try {
        deferredCommandsPrebuilding = true;
        rootTemplateComponent.prebuildCompositeCommandsContent(this);
      } finally {
        deferredCommandsPrebuilding = false;
      }
    } else {
      throw new IllegalStateException("Flag for deferredCommands prebuild was already set.");
    }
  }

  protected boolean isDeferredCommandsPrebuilding() {
    return deferredCommandsPrebuilding;
  }

  public void rebuildRootIfNeeded() {
    if (!rootWasRebuilt) {
      try {
        getRootTemplateComponent(true).rebuildRootComponent();
      } finally {
        // Set in finally, so a failed rebuild is not retried until processAjaxCommand resets the
        // flag.
        rootWasRebuilt = true;
      }
    }
  }

  protected ResponseAction doHandleEvent(String eventSource, String eventName) {
    // The heartbeat event only touches the controller and returns the default script response.
    if ("_heart_beat".equals(eventName)) {
      touch();
      return ResponseFactory.getJsResponseFactory().getDefaultResponse();
    }
    return null;
  }

  public TemplateComponent getRootTemplateComponent(boolean unwrapLayout) {
    TemplateComponent result = rootTemplateComponent;
    if (unwrapLayout && result instanceof LayoutComponent) {
      LayoutComponent layout = (LayoutComponent) result;
      result = layout.getNestedTemplateComponent();
    }

    return result;
  }

  @Override
  public void destroy() {
    // The first try waits at most 100 ms for the slot. If that fails, a task retries every second
    // with a 1000 ms wait and cancels itself on success or on any exception.
    if (!tryExitSafeWithTimeout(100)) {
      destoryControllerTimer.schedule(new TimerTask() {
        @Override
        public void run() {
          try {
            if (tryExitSafeWithTimeout(1000)) {
              this.cancel();
            }
          } catch (Exception e) {
            this.cancel();
            if (log.isWarnEnabled()) {
              log.warn("Exception while while exitActionSafe.", e);
            }
          }
        }

      }, destroyControllerRetryTimeout, destroyControllerRetryTimeout);
    }
  }

  @Override
  public void exitActionSafe() {
    beginResponse();
    try {
      exitActionSafe(0);
    } finally {
      endResponse();
    }
  }

  private void exitActionSafe(int timeout) throws IllegalStateException {
    // Also locks the controller itself, on top of the queue slot, while the component is destroyed
    // and the window's session fields are cleared.
    synchronized (this) {
      if (rootTemplateComponent != null) {
        rootTemplateComponent.destroy(timeout);
      }
      if (log.isTraceEnabled()) {
        log.trace("Clear session variables for windows id [" + getWindowId() + "]");
      }
      BaseApplication.clearSessionFieldsForWindowId(getWindowId());
    }
  }

  private boolean tryExitSafeWithTimeout(int timeout) {
    try {
      // The slot is released only when it was obtained. An IllegalStateException from the exit is
      // logged and reported as false, so the timer tries again.
      if (beginResponse(timeout)) {
        try {
          exitActionSafe(timeout);
          return true;
        } finally {
          endResponse();
        }
      }
    } catch (IllegalStateException e) {
      if (log.isWarnEnabled()) {
        log.warn("Timeout while trying to perform exitActionSafe(). Retry to exit later", e);
      }
    }
    return false;
  }

  private boolean beginResponse(long timeout) {
    final Thread currentThread = Thread.currentThread();
    synchronized (threadQueue) {
      threadQueue.offer(currentThread);
      // Waits once, up to the timeout. An interrupt goes back to waiting; otherwise the loop ends
      // after the first wake-up, whether or not this thread reached the head.
      while (threadQueue.peek() != currentThread) {
        try {
          threadQueue.wait(timeout);
        } catch (InterruptedException exc) {
          // continue
          continue;
        }
        break;
      }
      // A thread that did not reach the head removes itself from the queue and reports false,
      // leaving the others' order unchanged.
      if (threadQueue.peek() == currentThread) {
        return true;
      } else {
        threadQueue.remove(currentThread);
        return false;
      }
    }
  }

  private void beginResponse() {
    final Thread currentThread = Thread.currentThread();
    synchronized (threadQueue) {
      threadQueue.offer(currentThread);
      // Waits with no limit; interrupts are swallowed and the wait resumes until this thread is
      // the head.
      while (threadQueue.peek() != currentThread) {
        try {
          threadQueue.wait();
        } catch (InterruptedException exc) {
          // continue
        }
      }
    }
  }

  private void endResponse() {
    try {
      if (rootTemplateComponent != null) {
        // The finish hook runs before the slot is released, and the release in finally still
        // happens if the hook throws.
        rootTemplateComponent.onFinishRequest();
      }
    } finally {
      synchronized (threadQueue) {
        // poll removes the head, which is this thread because it had to reach the head to proceed.
        // notifyAll then wakes every waiter so the new head can go on.
        threadQueue.poll();
        threadQueue.notifyAll();
      }
    }
  }
}
