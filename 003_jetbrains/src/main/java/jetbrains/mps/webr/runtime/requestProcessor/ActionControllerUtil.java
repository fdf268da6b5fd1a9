/*
 * Sends a request to an action controller inside a browser window identified by a window id.
 * processRequest takes the window id from WindowManager, generating one for a first request, asks
 * the factory for a controller, and then either refreshes the controller already held for that
 * window or registers the new one and enters it. doEnterAction turns PageNotFoundException and
 * SecurityException into not-found and forbidden responses and clears the window's controller.
 * When the factory returns no controller, the answer is a not-found response naming the action and
 * the controller.
 */
package jetbrains.mps.webr.runtime.requestProcessor;

import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.PageNotFoundException;

import webr.framework.controller.BaseApplication;
import webr.framework.runtime.response.ResponseAction;

public class ActionControllerUtil {

  /**
   * Other exceptions from enterAction reach the caller unchanged.
   */
  private static ResponseAction doEnterAction(ActionController actionController, String windowId) {

    ResponseAction responseAction;
    try {
      responseAction = actionController.enterAction();
    } catch (PageNotFoundException e) {
      responseAction = ResponseFactory.getInstance().getNotFoundResponse(e.getMessage());
      // The window's controller is cleared so that a later request does not refresh a controller
      // whose entry failed.
      WindowManager.getWindowManager().replaceActionController(windowId, null);
    } catch (SecurityException e) {
      responseAction = ResponseFactory.getInstance().getForbiddenResponse(e.getMessage());
      WindowManager.getWindowManager().replaceActionController(windowId, null);
    }
    return responseAction;
  }

  /**
   * Processes request leading to action controller.
   *
   * @param actionFactory  - factory that creates action controller for specified action
   * @param controllerName - name of controller. If some action controller wasn't created for request, this
   *                       controller name can be used in response to inform about a broken link on a page lead to bogus
   *                       action controller
   * @param actionName     - name of action that will be processed by controller
   * @return ResponseAction that must be processed to send response
   */
  public static ResponseAction processRequest(ActionFactory actionFactory, String controllerName, String actionName) {
    ResponseAction responseAction;
    WindowManager windowManager = WindowManager.getWindowManager();
    String windowId = windowManager.getRequestWindowId();
    boolean isWindowIdGenerated = false;
    if (windowId == null) { // first request from new sheet
      windowId = windowManager.generateWindowId();
      isWindowIdGenerated = true;
    }
    ActionController actionController = actionFactory.createAction(actionName, windowId);
    // The streamed-output flag is set before the controller is refreshed or entered.
    if (actionController != null && actionController.isStreamedOutput()) {
      //make flag that output is streamed. Set in application instance
      BaseApplication.setStreamedOutput();
    }

    if (actionController != null) {

      // If the window already holds an equivalent controller, the newly created one is dropped and
      // the stored instance is refreshed instead of entered.
      if (windowManager.isSameActionController(windowId, actionController)) {
        actionController = windowManager.getActionController(windowId);
        responseAction = actionController.refreshAction();
      } else {
        if (!actionController.isConcurrentAction()) {
          // A non-concurrent controller is registered for the window and entered while its monitor
          // is held, so code synchronizing on it waits until entry is finished.
          synchronized (actionController) {
            windowManager.replaceActionController(windowId, actionController);
            responseAction = doEnterAction(actionController, windowId);
          }
        } else {
          // A concurrent controller is entered without being registered for the window.
          responseAction = doEnterAction(actionController, windowId);
        }
        // A concurrent controller in a freshly generated window is exited at once, since no window
        // entry keeps it for later requests.
        if (isWindowIdGenerated && actionController.isConcurrentAction()) {
          actionController.exitActionSafe();
        }
      }
    } else {
      responseAction = ResponseFactory.getInstance().getNotFoundResponse("Action [" + actionName + "] wasn't found in controller [" + controllerName + "]");
    }

    return responseAction;
  }

}
