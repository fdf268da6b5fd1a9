/*
 * Handles requests whose first URI element is "rest2", compared without regard to case, by
 * wrapping the remaining URI in a ResourceResponseAction that runs later.
 */
package jetbrains.mps.webr.runtime.rest;

import java.util.Map;

import jetbrains.mps.webr.runtime.url.RequestUri;

import webr.framework.controller.requestProcessor.RequestProcessor;
import webr.framework.runtime.response.ResponseAction;

public class RESTRequestProcessor implements RequestProcessor {

    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private Map<RequestProcessor, String> dependentRequestProcessors;

    public boolean isApplicable(RequestUri requestUri) {
       String actualController = requestUri.getElement(0);
       String expectedController = "rest2";
       // A null first element fails both tests and yields false, while "REST2" or "Rest2" match
       // through equalsIgnoreCase.
       return actualController == expectedController ||
              actualController != null && actualController.equalsIgnoreCase(expectedController);
    }

    public Map<RequestProcessor, String> getDependentRequestProcessors() {
        return dependentRequestProcessors;
    }

    public void setDependentRequestProcessors(Map<RequestProcessor, String> precedingRequestProcessors) {
        this.dependentRequestProcessors = precedingRequestProcessors;
    }

    public ResponseAction processRequest(RequestUri requestUri) {
        // The tail from index 1 becomes the URI that the registered factories later match against.
        return new ResourceResponseAction(requestUri.getTail(1));
    }
}
