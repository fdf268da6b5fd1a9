/*
 * Serves requests whose first URI element names a root template known to the
 * rootTemplateControllerContainer bean. processRequest looks up that template's controller and
 * hands it, with the rest of the URI, to ActionControllerUtil; an unknown template yields the
 * factory's not-found response. At trace level the transaction dump is logged after every request,
 * whether it returns or throws.
 */
package jetbrains.mps.webr.runtime.requestProcessor;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.RootTemplateController;
import jetbrains.mps.webr.runtime.templateComponent.RootTemplateControllerContainer;
import jetbrains.mps.webr.runtime.url.RequestUri;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.requestProcessor.RequestProcessor;
import webr.framework.runtime.response.ResponseAction;

public class HtmlTemplateRequestProcessor implements RequestProcessor {

    protected static Log log = LogFactory.getLog(HtmlTemplateRequestProcessor.class);
    private Map<RequestProcessor, String> dependentRequestProcessors;

    public boolean isApplicable(RequestUri requestUri) {
        String controller = requestUri.getElement(0);
        // The container is fetched from the ServiceLocator on each call rather than held in a
        // field.
        return ((RootTemplateControllerContainer) ServiceLocator.getBean("rootTemplateControllerContainer")).containsTemplate(controller);
    }

    public Map<RequestProcessor, String> getDependentRequestProcessors() {
        return dependentRequestProcessors;
    }

    public void setDependentRequestProcessors(Map<RequestProcessor, String> precedingRequestProcessors) {
        dependentRequestProcessors = precedingRequestProcessors;
    }

    public ResponseAction processRequest(final RequestUri requestUri) {
        try {
            String templateName = requestUri.getElement(0);
            RootTemplateController rootTemplateController = ((RootTemplateControllerContainer) ServiceLocator.getBean("rootTemplateControllerContainer")).getRootTemplateController(templateName);
            ResponseAction responseAction;
            // The container is queried again here, so a template with no controller is answered
            // with not-found rather than passed on as null.
            if (rootTemplateController == null) {
                responseAction = ResponseFactory.getInstance().getNotFoundResponse("Cannot find template: " + templateName);
            } else {
                // getTail(1, false) passes the URI elements that follow the template name.
                responseAction = ActionControllerUtil.processRequest(rootTemplateController, templateName, requestUri.getTail(1, false));
            }
            return responseAction;
        } finally {
            // Placed in finally so the dump is written even when processing throws.
            if (log.isTraceEnabled()) {
                log.trace(DnqUtils.getTransactionsDump());
            }
        }
    }
}
