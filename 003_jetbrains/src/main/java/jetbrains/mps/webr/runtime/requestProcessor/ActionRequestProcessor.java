/*
 * Routes requests whose first path element names a controller known to the actionFactoryContainer
 * bean. The second element is the action name, and both go with the matching factory to
 * ActionControllerUtil.processRequest. The container is looked up through ServiceLocator on every
 * call rather than cached.
 */
package jetbrains.mps.webr.runtime.requestProcessor;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactoryContainer;
import jetbrains.mps.webr.runtime.url.RequestUri;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.requestProcessor.RequestProcessor;
import webr.framework.runtime.response.ResponseAction;

/**
 * Creates response action on current request to some controller action (view, edit etc).
 * It is applicable for requests to some root concept instances.
 */
public class ActionRequestProcessor implements RequestProcessor {

  protected static Log log = LogFactory.getLog(ActionRequestProcessor.class);

  /**
   * Stored and returned as given; nothing in this class reads it.
   */
  private Map<RequestProcessor, String> dependentRequestProcessors;

  public boolean isApplicable(RequestUri requestUri) {
    String controller = requestUri.getElement(0);
    return ((ActionFactoryContainer) ServiceLocator.getBean("actionFactoryContainer")).containsFactory(controller);
  }

  public Map<RequestProcessor, String> getDependentRequestProcessors() {
    return dependentRequestProcessors;
  }

  public void setDependentRequestProcessors(Map<RequestProcessor, String> precedingRequestProcessors) {
    this.dependentRequestProcessors = precedingRequestProcessors;
  }

  public ResponseAction processRequest(RequestUri requestUri) {
    try {
      String controllerName = requestUri.getElement(0);
      ActionFactory factory = ((ActionFactoryContainer) ServiceLocator.getBean("actionFactoryContainer")).getFactory(controllerName);
      // Element 1 is passed on as the action name even when it is null; a missing action ends in
      // the not-found response built by ActionControllerUtil.
      String actionName = requestUri.getElement(1);
      return ActionControllerUtil.processRequest(factory, controllerName, actionName);
    } finally {
      if (log.isTraceEnabled()) {
        log.trace(DnqUtils.getTransactionsDump());
      }
    }
  }

}
