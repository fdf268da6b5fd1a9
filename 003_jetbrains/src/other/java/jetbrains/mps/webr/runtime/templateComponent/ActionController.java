/*
 * Base for per-window controllers of one action. Entering an action stores selected request
 * parameters and the id parameter, checks access through the action's factory, then runs
 * doEnterAction or returns a forbidden response. Refreshing repeats only the access check and the
 * entry step. Enter, refresh and exit each synchronize on the controller, exit clears the window's
 * session fields, and each controller records its last access time for expiry.
 */
package jetbrains.mps.webr.runtime.templateComponent;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTimeFieldType;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.CentralManager;
import webr.framework.runtime.response.ResponseAction;
import webr.framework.textBuilder.TBuilderContext;

public abstract class ActionController implements Serializable {
  protected static Log log = LogFactory.getLog(ActionController.class);

  private String actionName;
  private String windowId;
  /**
   * Milliseconds since the epoch, set by touch in the constructor, so isReadyToDie never sees
   * null.
   */
  private Long lastAccess;
  private ActionFactory actionFactory;
  private Map<String, String> actionParameters;
  private IdParameter myIdParameter;

  protected ActionController(String actionName, String windowId, ActionFactory actionFactory) {
    this.actionName = actionName;
    this.windowId = windowId;
    this.actionFactory = actionFactory;
    touch();
  }

  protected void touch() {
    lastAccess = System.currentTimeMillis();
  }

  /**
   * Subclasses list the request parameter names to copy into the action parameters; the default
   * list is empty.
   */
  protected String[] getActionParameterNames() {
    return new String[]{};
  }

  /**
   * Ready once the current time passes lastAccess plus 60000 ms; a controller touched at 1000 is
   * ready after 61000.
   */
  public boolean isReadyToDie() {
    Long deathTime = lastAccess + 60000;
    return DateTimeOperations.compare(deathTime, CompareType.LT, System.currentTimeMillis(), DateTimeFieldType.millisOfSecond());
  }

  public boolean isStreamedOutput() {
    return ((CentralManager) ServiceLocator.getBean("centralManager")).isStreamedBuilderContext();
  }

  /*package*/ ResponseAction getForbiddenResponse() {
    return ResponseFactory.getInstance().getForbiddenResponse("No access to [" + actionName + "]");
  }

  /**
   * An absent request parameter is stored with the null that getParameter returns. The id
   * parameter then goes in under its own name when its value is non-empty, replacing any request
   * value saved under that name.
   */
  private void saveActionParameters() {
    HttpServletRequest request = BaseApplication.getRequest();
    Map<String, String> actionParameters = this.getActionParameters();
    for (String actionParameterName : getActionParameterNames()) {
      MapSequence.fromMap(actionParameters).put(actionParameterName, request.getParameter(actionParameterName));
    }

    IdParameter idParameter = getIdParameter();
    if (idParameter != null) {
      String value = idParameter.getValue();
      if (StringUtils.isNotEmpty(value)) {
        MapSequence.fromMap(actionParameters).put(idParameter.getName(), value);
      }
    }
  }

  public ResponseAction enterAction() {
    synchronized (this) {
      if (log.isTraceEnabled()) {
        log.trace("Enter to action: " + this.actionName);
      }
      saveActionParameters();
      return securedRefreshResponse();
    }
  }

  public boolean checkAccess() {
    // True when there is no factory; otherwise the factory decides.
    return !(actionFactory != null) || actionFactory.hasAccess();
  }

  protected abstract ResponseAction doEnterAction();

  public ResponseAction refreshAction() {
    synchronized (this) {
      return securedRefreshResponse();
    }
  }

  protected ResponseAction doRefreshAction() {
    return doEnterAction();
  }

  public void destroy() {
    exitActionSafe();
  }

  public void exitActionSafe() {
    exitAction();
  }

  /**
   * Clears this window's session fields while holding the controller's lock, so it cannot
   * interleave with enter or refresh.
   */
  private void exitAction() {
    synchronized (this) {
      if (log.isTraceEnabled()) {
        log.trace("Clear session variables for windows id [" + this.getWindowId() + "]");
      }
      BaseApplication.clearSessionFieldsForWindowId(getWindowId());
    }
  }

  public Map<String, String> getActionParameters() {
    // Created on first use; enterAction fills it while holding the controller's lock.
    if (this.actionParameters == null) {
      actionParameters = new HashMap<String, String>();
    }
    return actionParameters;
  }

  @Deprecated
  protected TemplateComponent wrapWithLayoutComponent(TemplateComponent nestedTemplateComponent, TBuilderContext builderContext, Map<String, Object> rootMap) {
    return nestedTemplateComponent;
  }

  public String getWindowId() {
    return windowId;
  }

  public String getActionName() {
    return actionName;
  }

  public boolean isConcurrentAction() {
    return false;
  }

  /**
   * Requires the same action name and the very same factory instance, not merely an equal one.
   */
  public boolean isSame(ActionController that) {
    if (that == null) {
      return false;
    }
    return this.getActionName().equals(that.getActionName()) && actionFactory == that.actionFactory;
  }

  /**
   * Shared by enter and refresh, so the access check runs on every call, not only on entry.
   */
  protected ResponseAction securedRefreshResponse() {
    return this.checkAccess() ? this.doEnterAction() : this.getForbiddenResponse();
  }

  protected IdParameter getIdParameter() {
    return myIdParameter;
  }

  protected void setIdParameter(IdParameter value) {
    myIdParameter = value;
  }
}
