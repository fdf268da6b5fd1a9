/*
 * Serves requests whose first path element is "_rss" by taking the second element as a template
 * name. It asks the "rssTemplateControllerContainer" bean for the matching controller. When a
 * controller is found, it hands that controller, the "_rss" prefix and the name to
 * ActionControllerUtil, and when none is found it returns a 404 action.
 */
package jetbrains.mps.webr.runtime.requestProcessor;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.RssTemplateController;
import jetbrains.mps.webr.runtime.templateComponent.RssTemplateControllerContainer;
import jetbrains.mps.webr.runtime.url.RequestUri;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.requestProcessor.RequestProcessor;
import webr.framework.runtime.response.ResponseAction;

public class RssTemplateRequestProcessor implements RequestProcessor {
  public RssTemplateRequestProcessor() {
  }

  public boolean isApplicable(RequestUri requestUri) {
    return "_rss".equalsIgnoreCase(requestUri.getElement(0));
  }

  private Map<RequestProcessor, String> dependentRequestProcessors;

  public Map<RequestProcessor, String> getDependentRequestProcessors() {
    return dependentRequestProcessors;
  }

  public void setDependentRequestProcessors(Map<RequestProcessor, String> dependentRequestProcessors) {
    this.dependentRequestProcessors = dependentRequestProcessors;
  }

  public ResponseAction processRequest(RequestUri requestUri) {
    String templateName = requestUri.getElement(1);
    // The container is fetched from the service locator on every request rather than kept in a
    // field.
    RssTemplateControllerContainer container = ((RssTemplateControllerContainer) ServiceLocator.getBean("rssTemplateControllerContainer"));
    RssTemplateController rssTemplateController = container.getRssTemplateController(templateName);
    ResponseAction responseAction;
    if (rssTemplateController == null) {
      responseAction = ResponseFactory.getInstance().getNotFoundResponse("Cannot find rss template: " + templateName);
    } else {
      // The "_rss" prefix and template name passed here match the elements that routed the request
      // to this processor.
      responseAction = ActionControllerUtil.processRequest(rssTemplateController, "_rss", templateName);
    }
    return responseAction;
  }
}
