/*
 * Dispatch action factory whose action rethrows a failure postponed in the session, or redirects
 * when no failure is stored.
 */
package jetbrains.mps.webr.runtime.error;

import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;

import webr.framework.controller.BaseApplication;
import webr.framework.runtime.constants.GenConstants;
import webr.framework.runtime.response.ResponseAction;
import webr.framework.url.UrlUtil;

/**
 * Action "_InternalErrorThrow". Failures of ajax requests and of writing responses are kept in the
 * session and the browser is sent here; the action takes the failure out of the session and
 * throws it, so the container answers with its error page. Without one it goes to the start page.
 */
public class _InternalErrorThrow_DispatchAction extends ActionFactory {
  public _InternalErrorThrow_DispatchAction() {
    super("_InternalErrorThrow");
  }

  /**
   * Only the window id is used, and every request gets a fresh action.
   */
  public ActionController createAction(String idParameter, String windowId) {
    return new Action(windowId, this);
  }

  private static class Action extends ActionController {
    public Action(String windowId, ActionFactory actionFactory) {
      super("dispatchAction", windowId, actionFactory);
    }

    @Override
    protected ResponseAction doEnterAction() {
      Throwable e = BaseApplication.<Throwable>getSessionField(GenConstants.POSTPONED_EXCEPTION);
      // An empty field means a direct visit, or a repeat request after the failure was already
      // taken.
      if (e == null) {
        return ResponseFactory.getInstance().getRedirectResponse(UrlUtil.getDispatchActionUrl("RootGo", ""));
      }
      // The field is cleared before throwing, so a reload does not replay the same failure.
      BaseApplication.setSessionField(GenConstants.POSTPONED_EXCEPTION, null);
      // Unchecked throwables are rethrown unchanged. A checked one is wrapped in a
      // RuntimeException that keeps it as the cause.
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      }
      if (e instanceof Error) {
        throw (Error) e;
      }
      throw new RuntimeException(e);
    }
  }
}
