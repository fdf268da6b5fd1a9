/*
 * Handles requests whose first path element is "_resources" by passing everything after that
 * element to a FreemarkerResponse, which produces the reply.
 */
package jetbrains.mps.webr.runtime.requestProcessor;

import java.util.Map;

import jetbrains.mps.webr.runtime.freemarker.FreemarkerResponse;
import jetbrains.mps.webr.runtime.url.RequestUri;

import webr.framework.controller.requestProcessor.RequestProcessor;
import webr.framework.runtime.response.ResponseAction;

public class TextRequestProcessor implements RequestProcessor {
  public TextRequestProcessor() {
  }

  public boolean isApplicable(RequestUri requestUri) {
    return "_resources".equalsIgnoreCase(requestUri.getElement(0));
  }

  private Map<RequestProcessor, String> dependentRequestProcessors;

  public Map<RequestProcessor, String> getDependentRequestProcessors() {
    return dependentRequestProcessors;
  }

  public void setDependentRequestProcessors(Map<RequestProcessor, String> dependentRequestProcessors) {
    this.dependentRequestProcessors = dependentRequestProcessors;
  }

  public ResponseAction processRequest(RequestUri requestUri) {
    // The tail is passed unchanged, with no existence check here.
    String path = requestUri.getTail(1);
    return new FreemarkerResponse(path);
  }
}
