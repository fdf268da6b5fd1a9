/*
 * Serves one window's action: it renders a root template component on enter or refresh and passes
 * client events to it, letting only one thread at a time work on the controller through a
 * first-in-first-out thread queue. beginResponse queues the thread and, when transactional, opens
 * a transient store session. endResponse commits that session unless the thread-local error flag
 * is set, aborts it, and frees the queue head. Rendering leaves endResponse to the returned
 * response action, so the slot is held until the page is written. destroy tries a timed teardown
 * and keeps rescheduling it on a timer until it succeeds.
 */
package jetbrains.mps.webr.runtime.templateComponent;

import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.io.IOException;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.ControllerOperations;
import webr.framework.runtime.response.ResponseAction;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.StreamBuilderContext;
import webr.framework.textBuilder.TBuilderContext;

@SuppressWarnings({"UnusedDeclaration"})
public abstract class TemplateActionController extends ActionController {
  // Used both as the wait passed to beginResponseNoTransaction and as the delay before each
  // rescheduled destroy attempt.
  private static int destroyControllerRetryTimeout = 1000;
  // Per-thread flag: beginTransaction and tryExitSafeWithTimeout set it to false, and any failure
  // sets it to true; endResponse reads it only when transactional and skips the commit when it is
  // true.
  private static ThreadLocal<Boolean> wasTransactionException = new ThreadLocal<Boolean>();

  protected static Log log = LogFactory.getLog(TemplateActionController.class);

  protected TemplateComponent rootTemplateComponent;

  // True only while processAjaxCommand prebuilds composite commands; it guards that step against
  // re-entry.
  private boolean deferredCommandsPrebuilding;
  // The head is the only thread allowed to work; the queue is also the monitor for wait and
  // notifyAll.
  private Queue<Thread> threadQueue;
  // Reset by each processAjaxCommand, so rebuildRootIfNeeded rebuilds the root at most once per
  // round of deferred commands.
  private boolean rootWasRebuilt;
  // When false, no transient session is opened, committed or aborted around requests.
  private boolean transactional = true;

  public TemplateActionController(String actionName, String windowId, ActionFactory actionFactory) {
    super(actionName, windowId, actionFactory);
    threadQueue = new LinkedList<Thread>();
  }

  public TemplateActionController(String actionName, String windowId, ActionFactory actionFactory, boolean transactional) {
    this(actionName, windowId, actionFactory);
    this.transactional = transactional;
  }

  protected ResponseAction doEnterAction() {
    return getRootTemplateRenderResponseAction(true);
  }

  protected ResponseAction doRefreshAction() {
    // A window whose first rendering was refused has no root yet: it is made as on enter.
    return getRootTemplateRenderResponseAction(rootTemplateComponent == null);
  }

  @Deprecated
  public boolean hasAccess(Map<String, Object> rootMap, TBuilderContext builderContext) {
    return true;
  }

  @Deprecated
  public void fillParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
  }

  private ResponseAction getRootTemplateRenderResponseAction(boolean firstRendering) {
    beginResponse();
    TBuilderContext builderContext = StreamBuilderContext.create(isStreamedOutput());
    builderContext.setWindowId(getWindowId());
    // Only the first rendering creates the root component; a refresh re-renders the existing one.
    // A null component means access is denied: the transaction and the queue slot end here, as they
    // do, uncommitted, when making the component fails.
    if (firstRendering) {
      try {
        rootTemplateComponent = createTemplateComponent(builderContext);
      } catch (RuntimeException e) {
        // Without the flag, endResponse would commit whatever the failed component creation left
        // in the session.
        wasTransactionException.set(true);
        endResponse();
        throw e;
      }
      if (rootTemplateComponent == null) {
        endResponse();
        return getForbiddenResponse();
      }
    }

    String currentLayoutName;
    String currentTemplateName;
    // A layout root reports its own name as the layout and its nested component's name as the
    // template; otherwise the layout name is null.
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

    // endResponse is called by the response action instead of here, so the queue slot and the
    // transaction stay held until the page is rendered; a render that fails commits nothing, as
    // making the component does not.
    final ResponseAction responseAction = ResponseFactory.getInstance().getHtmlRenderResponseAction(rootTemplateComponent, builderContext, new _FunctionTypes._void_P0_E0() {
      public void invoke() {
      }
    });
    // Setting the flag on failure makes the finally block's endResponse abort instead of commit.
    return new ResponseAction() {
      public void doAction(HttpServletResponse response) throws IOException {
        try {
          responseAction.doAction(response);
        } catch (RuntimeException e) {
          wasTransactionException.set(true);
          throw e;
        } finally {
          endResponse();
        }
      }
    };
  }

  public abstract TemplateComponent createTemplateComponent(TBuilderContext builderContext);

  public boolean allowAnonymous() {
    return false;
  }

  /**
   * called when event is triggered from client side
   */
  public ResponseAction handleEvent(String eventSource, String eventName) {
    // Unlike rendering, the slot and transaction are released as soon as handling returns, before
    // the returned action runs.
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

    HttpServletRequest request = BaseApplication.getRequest();
    HttpSession originalSession = request.getSession();
    ResponseAction responseAction = null;
    try {
      // The root component answers first; doHandleEvent is asked only when it returns null.
      responseAction = rootTemplateComponent.newHandleEvent(eventName, new PopulateParameters(request));
      if (responseAction == null) {
        responseAction = doHandleEvent(eventSource, eventName);
      }

      if (transactional) {
        TransientStoreSession tran = DnqUtils.getCurrentTransientSession();
        if (tran != null && tran.isOpened()) {
          // Saves the handler's changes while the session stays open for the deferred-command step
          // below.
          tran.intermediateCommit();
        }
      }

      // If handling replaced the request's session, the logout response is returned at once and
      // deferred commands are skipped; handleEvent still calls endResponse.
      if (request.getSession() != originalSession) {
        return ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).getLogoutResponseAction();
      }
    } catch (Throwable e) {
      // Throwable is caught so the error reaches the component's handler, the flag blocks the
      // commit, and deferred commands still run.
      wasTransactionException.set(true);
      handleEventException(e);
    }

    // process deferred commands
    try {
      processAjaxCommand();
    } catch (Throwable e) {
      wasTransactionException.set(true);
      handleEventException(e);
    }

    // The default response is used only when no handler answered and no composite command is
    // queued.
    if (responseAction == null && BaseApplication.getCompositeCommand().isEmpty()) {
      responseAction = ControllerOperations.getDefaultResponseAction();
    }
    return responseAction;
  }

  // With a layout root, errors go to the nested component rather than the layout.
  protected void handleEventException(Throwable e) {
    if (rootTemplateComponent instanceof LayoutComponent) {
      ((LayoutComponent) rootTemplateComponent).getNestedTemplateComponent().handleEventException(e, transactional);
    }
    else {
      rootTemplateComponent.handleEventException(e, transactional);
    }
  }

  protected void processAjaxCommand() {
    rootWasRebuilt = false;
    // Set again while a prebuild is already under way, for example by a nested call, this fails
    // instead of running a second prebuild.
    if (deferredCommandsPrebuilding) {
      throw new IllegalStateException("Flag for deferredCommands prebuild was already set.");
    }
    try {
      deferredCommandsPrebuilding = true;
      rootTemplateComponent.prebuildCompositeCommandsContent(this);
    } finally {
      deferredCommandsPrebuilding = false;  
    }
  }

  protected boolean isDeferredCommandsPrebuilding() {
    return deferredCommandsPrebuilding;
  }

  // The flag is set in finally, so a rebuild that throws is not tried again in the same round.
  public void rebuildRootIfNeeded() {
    if (!rootWasRebuilt) {
      try {
        getRootTemplateComponent(true).rebuildRootComponent();
      } finally {
        rootWasRebuilt = true;  
      }
    }
  }

  /**
   * fallback for events not handled by the root component; answers heart beat events.
   */
  protected ResponseAction doHandleEvent(String eventSource, String eventName) {
    // A heart beat only refreshes the controller through touch and returns the default script
    // response; other unhandled events give null.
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

  // The first attempt runs on the calling thread. If it fails, a timer job runs after a delay of
  // 10 and requeues itself with the retry timeout until an attempt succeeds. An exception other
  // than the timeout is logged, and the job is then not requeued.
  public void destroy() {
    final Map<String, Serializable> sessionBean = BaseApplication.getSessionFieldMap();
    if (!tryExitSafeWithTimeout(destroyControllerRetryTimeout, sessionBean)) {
      TemplateActionControllerTimer.getInstance().queueIn(new Job() {
        protected void execute() throws Throwable {
          try {
            if (!tryExitSafeWithTimeout(destroyControllerRetryTimeout, sessionBean)) {
              TemplateActionControllerTimer.getInstance().queueIn(this, destroyControllerRetryTimeout);
            }
          } catch (Exception e) {
            if (log.isWarnEnabled()) {
              log.warn("Exception while while exitActionSafe.", e);
            }
          }
        }
      }, 10);
    }
  }
  
  // Waits on the queue with no time limit and opens a transaction; 0 is passed on as the
  // component's destroy timeout.
  public void exitActionSafe() {
    beginResponse();
    try {
      exitActionSafe(0, BaseApplication.getSessionFieldMap());
    } finally {
      endResponse();
    }
  }

  private void exitActionSafe(int timeout, Map<String, Serializable> sessionBean) throws IllegalStateException {
    // Locks the controller itself, separately from the queue monitor, so two teardowns cannot run
    // together.
    synchronized (this) {
      if (rootTemplateComponent != null) {
        rootTemplateComponent.destroy(timeout);
      }

      if (log.isTraceEnabled()) {
        log.trace("Clear session variables for windows id [" + getWindowId() + "]");
      }
      BaseApplication.cleanSessionBean(getWindowId(), sessionBean);
    }
  }

  // Returns false when the queue wait gives up or exitActionSafe throws IllegalStateException; in
  // the second case endResponse has already released the slot.
  private boolean tryExitSafeWithTimeout(final int timeout, final Map<String, Serializable> sessionBean) {
    try {
      if (!beginResponseNoTransaction(timeout)) {
        return false;
      }
      // Clearing the flag lets the endResponse inside the new transaction commit the teardown.
      wasTransactionException.set(false);
      return _Txn.evalNew(new _FunctionTypes._return_P0_E0<Boolean>() {
        public Boolean invoke() {
          try {
            exitActionSafe(timeout, sessionBean);
            return true;
          } finally {
            endResponse();
          }
        }
      });
    } catch (IllegalStateException e) {
      if (log.isWarnEnabled()) {
        log.warn("Timeout while trying to perform exitActionSafe(). Retry to exit later", e);
      }
      return false;
    }
  }
  
  // Waits at most once: a timeout or any notifyAll ends the loop, and an interrupt waits again. A
  // thread that is still not the head removes itself and returns false. Example: with a timeout of
  // 1000 while another thread holds the head for 3000, it wakes at 1000 and returns false.
  private boolean beginResponseNoTransaction(long timeout) {
    Thread currentThread = Thread.currentThread();
    synchronized (threadQueue) {
      threadQueue.offer(currentThread);
      while (threadQueue.peek() != currentThread) {
        try {
          threadQueue.wait(timeout);
        } catch (InterruptedException exc) {
          // keep waiting after an interrupt
          continue;
        }
        break;
      }
      if (threadQueue.peek() == currentThread) {
        return true;
      }
      threadQueue.remove(currentThread);
      return false;
    }      
  }

  // Waits with no time limit and ignores interrupts; the transaction begins only after the lock on
  // the queue is released.
  private void beginResponse() {
    Thread currentThread = Thread.currentThread();
    synchronized (threadQueue) {
      threadQueue.offer(currentThread);
      while (threadQueue.peek() != currentThread) {
        try {
          threadQueue.wait();
        } catch (InterruptedException exc) {/*ignore*/}
      }
    }
    beginTransaction();
  }

  // A session left bound to the thread is aborted first, so each request starts with a fresh one.
  private void beginTransaction() {
    if (transactional) {
      wasTransactionException.set(false);
      TransientStoreSession session = DnqUtils.getCurrentTransientSession();
      if (session != null) {
        TransientStoreUtil.abort(session);
      }
      DnqUtils.beginTransientSession();
    }
  }

  // The queue is polled in finally, so a failing commit or abort still frees the slot; polling
  // assumes the caller is the head.
  private void endResponse() {
    try {
      if (transactional) {
        TransientStoreSession session = DnqUtils.getCurrentTransientSession();
        if (session != null && session.isOpened()) {
          try {
            if (!wasTransactionException.get()) {
              session.commit();
            }
          } finally {
            TransientStoreUtil.abort(session);
          }
        }
      }
    } finally {
      synchronized (threadQueue) {
        threadQueue.poll();
        threadQueue.notifyAll(); //we have a dedicated lock - safe to use notifyAll
      }
    }
  }
}
