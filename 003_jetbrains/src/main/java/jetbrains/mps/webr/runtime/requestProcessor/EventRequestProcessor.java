/*
 * Handles _events requests coming from a page already open in a window. It looks up the window's
 * action controller, and when the current window manager has none it tries to recover one from the
 * window manager of the earlier HTTP session whose id the page sent as http_session_id, moving it
 * into the current session. Without a controller it returns a reconnect response for the script
 * client. A TemplateActionController handles the event; a failure is logged, stored in the session
 * as POSTPONED_EXCEPTION and answered by a redirect to _InternalErrorThrow. A non-empty composite
 * command wins over the handler's response, and the default response action covers every other
 * case.
 */
package jetbrains.mps.webr.runtime.requestProcessor;

import java.util.Map;

import javax.servlet.http.HttpSession;

import jetbrains.mps.webr.runtime.session.WebrSessionListenerImpl;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.url.RequestUri;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.ControllerOperations;
import webr.framework.controller.requestProcessor.RequestProcessor;
import webr.framework.runtime.response.ResponseAction;
import webr.framework.url.UrlUtil;

public class EventRequestProcessor implements RequestProcessor {

  protected static Log log = LogFactory.getLog(EventRequestProcessor.class);

  private Map<RequestProcessor, String> dependentRequestProcessors;

  public boolean isApplicable(RequestUri requestUri) {
    String actualController = requestUri.getElement(0);
    String expectedController = "_events";
    // Matching ignores letter case; a missing first element yields false.
    return actualController == expectedController || actualController != null && actualController.equalsIgnoreCase(expectedController);
  }

  public Map<RequestProcessor, String> getDependentRequestProcessors() {
    return dependentRequestProcessors;
  }

  public void setDependentRequestProcessors(Map<RequestProcessor, String> precedingRequestProcessors) {
    this.dependentRequestProcessors = precedingRequestProcessors;
  }

  public ResponseAction processRequest(RequestUri requestUri) {
    try {
      WindowManager windowManager = WindowManager.getWindowManager();
      String windowId = windowManager.getRequestWindowId();

      ResponseAction responseAction = null;
      // Without a window id no controller is looked up, and the answer comes from the composite
      // command or the default response action.
      if (windowId != null) {
        ActionController actionController = windowManager.getActionController(windowId);

        if (actionController == null) {
          String oldSessionId = BaseApplication.getRequest().getParameter("http_session_id");
          String currSessionId = BaseApplication.getRequest().getSession().getId();

          // Recovery is tried only when the session has changed since the page was loaded; the
          // comparison is null-aware, so a missing parameter counts as a different session.
          if (!ObjectUtils.equals(oldSessionId, currSessionId)) {
            actionController = findController(oldSessionId, windowId, windowManager);
          }

          if (actionController == null) {
            return ResponseFactory.getJsResponseFactory().getReconnectedResponse();
          }
        }

        // Controllers of other types handle no event here, so the composite command or default
        // response is used.
        if (actionController instanceof TemplateActionController) {
          final TemplateActionController templateActionController = (TemplateActionController) actionController;
          String eventSource = ControllerOperations.getEventSource();
          String eventName = ControllerOperations.getEventName();
          try {
            responseAction = templateActionController.handleEvent(eventSource, eventName);
          } catch (Throwable e) {
            if (log.isErrorEnabled()) {
              log.error("Error while processing event [" + eventSource + ":" + eventName + "]", e);
            }
            BaseApplication.setSessionField("POSTPONED_EXCEPTION", e);
            return ResponseFactory.getInstance().getRedirectResponse(
                    UrlUtil.getDispatchActionUrl("_InternalErrorThrow", ""));
          }
        }
      }
      // Checked even when the handler produced a response, so queued commands always take
      // priority.
      if (!BaseApplication.getCompositeCommand().isEmpty()) {
        return BaseApplication.getCompositeCommand();
      }
      return responseAction == null ? ControllerOperations.getDefaultResponseAction() : responseAction;
    } finally {
      // The transaction dump is logged at trace level on every exit path, including the early
      // returns.
      if (log.isTraceEnabled()) {
        log.trace(DnqUtils.getTransactionsDump());
      }
    }
  }

  /*
   * Looks for controller in the window manager bound to the old session and moves it to the current one.
   */
  private ActionController findController(String oldSessionId, String windowId, WindowManager currWindowManager) {
    // The old session is looked up through the session listener's registry of live sessions.
    WindowManager oldWindowManager = WindowManager.findWindowManager(getSession(oldSessionId));
    ActionController actionController = null;
    if (oldWindowManager != null) {
      actionController = oldWindowManager.getActionController(windowId);

      if (actionController != null) {
        // The controller is registered under the same window id in the current session; the old
        // window manager is left as it is.
        currWindowManager.replaceActionController(windowId, actionController);
      }
    }
    return actionController;
  }

  private HttpSession getSession(String sessionId) {
    return WebrSessionListenerImpl.getInstance().getSession(sessionId);
  }
}
