/*
 * Serializable controller for one named action in one window. The constructor stamps the
 * last-access time. enterAction copies declared request parameters and the id parameter into the
 * action parameter map, then runs doEnterAction if access is allowed. refreshAction repeats the
 * access check, and destroy clears the window's session beans. The public entry points synchronize
 * on the controller instance.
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
import jetbrains.mps.webr.runtime.util.ApplicationManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTimeFieldType;

import webr.framework.controller.BaseApplication;
import webr.framework.runtime.response.ResponseAction;
import webr.framework.textBuilder.TBuilderContext;

public abstract class ActionController implements Serializable {
    /**
     * Static and shared by all controllers; subclasses log through it.
     */
    protected static Log log = LogFactory.getLog(ActionController.class);

    private String actionName;
    private String windowId;
    /**
     * Millisecond timestamp set by touch(), first in the constructor; isReadyToDie measures
     * idleness from it.
     */
    private Long lastAccess;
    private ActionFactory actionFactory;
    /**
     * Created lazily by getActionParameters on first use.
     */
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
     * copies none.
     */
    protected String[] getActionParameterNames() {
        return new String[0];
    }

    public boolean isReadyToDie() {
        // inactive for more than a minute
        Long deathTime = lastAccess + 60000L;
        return DateTimeOperations.compare(deathTime, CompareType.LT, System.currentTimeMillis(), DateTimeFieldType.millisOfSecond());
    }

    public boolean isStreamedOutput() {
        return ApplicationManager.getManager().isStreamedBuilderContext();
    }

    ResponseAction getForbiddenResponse() {
        // Builds a forbidden response whose message names this action.
        return ResponseFactory.getInstance().getForbiddenResponse("No access to [" + actionName + "]");
    }

    private void saveActionParameters() {
        // Reads the current request through BaseApplication.getRequest, so it must run on a
        // request thread; each declared name is stored even when its value is null.
        HttpServletRequest request = BaseApplication.getRequest();
        Map<String, String> actionParameters = getActionParameters();
        for (String actionParameterName : getActionParameterNames()) {
            MapSequence.fromMap(actionParameters).put(actionParameterName, request.getParameter(actionParameterName));
        }
        IdParameter idParameter = getIdParameter();
        if (idParameter != null) {
            String value = idParameter.getValue();
            // The id parameter is stored only when non-empty, and it overwrites a declared
            // parameter of the same name.
            if (value != null && value.length() > 0) {
                MapSequence.fromMap(actionParameters).put(idParameter.getName(), value);
            }
        }
    }

    public ResponseAction enterAction() {
        // Locking on the controller serializes concurrent enter, refresh and exit calls on the
        // same instance.
        synchronized (this) {
            if (log.isTraceEnabled()) {
                log.trace("Enter to action: " + actionName);
            }
            saveActionParameters();
            return securedRefreshResponse();
        }
    }

    public boolean checkAccess() {
        // A null factory means access is never restricted.
        return actionFactory == null || actionFactory.hasAccess();
    }

    protected abstract ResponseAction doEnterAction();

    public ResponseAction refreshAction() {
        synchronized (this) {
            if (checkAccess()) {
                return doRefreshAction();
            }
            return getForbiddenResponse();
        }
    }

    /**
     * By default a refresh reruns the enter logic, but without saving request parameters first.
     */
    protected ResponseAction doRefreshAction() {
        return doEnterAction();
    }

    public void destroy() {
        exitActionSafe();
    }

    public void exitActionSafe() {
        exitAction();
    }

    private void exitAction() {
        synchronized (this) {
            if (log.isTraceEnabled()) {
                log.trace("Clear session variables for windows id [" + getWindowId() + "]");
            }
            // Removes this window's beans from the session field map.
            BaseApplication.cleanSessionBean(getWindowId(), BaseApplication.getSessionFieldMap());
        }
    }


    public Map<String, String> getActionParameters() {
        if (actionParameters == null) {
            actionParameters = MapSequence.fromMap(new HashMap<String, String>());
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

    public boolean isSame(ActionController that) {
        if (that == null) {
            return false;
        } else {
            // Compares action name and factory identity; window ids are ignored.
            return getActionName().equals(that.getActionName()) && actionFactory == that.actionFactory;
        }
    }

    protected ResponseAction securedRefreshResponse() {
        // Access is checked on every entry, not cached.
        if (checkAccess()) {
            return doEnterAction();
        }
        return getForbiddenResponse();
    }

    protected IdParameter getIdParameter() {
        return myIdParameter;
    }

    protected void setIdParameter(IdParameter value) {
        myIdParameter = value;
    }

}
