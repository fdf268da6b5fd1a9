/*
 * Claims requests whose first path element is _classpath in any letter case, and answers them with
 * a resource response built from the rest of the path.
 */
package jetbrains.mps.webr.runtime.requestProcessor;

import java.util.Map;

import jetbrains.mps.webr.runtime.url.RequestUri;

import webr.framework.controller.requestProcessor.RequestProcessor;
import webr.framework.runtime.response.ResponseAction;

/**
 * Processes resource requests under the _classpath/ segment.
 * The rest of the path after that segment is passed on as the resource path.
 */
public class ClasspathRequestProcessor implements RequestProcessor {

  /**
   * Stored and returned as given; nothing in this class reads it.
   */
  private Map<RequestProcessor, String> dependentRequestProcessors;

  public boolean isApplicable(RequestUri requestUri) {
    String actualController = requestUri.getElement(0);
    String expectedController = "_classpath";
    // The identity test is a shortcut; a missing first element yields false, and _CLASSPATH
    // matches as well as _classpath.
    return actualController == expectedController || actualController != null && actualController.equalsIgnoreCase(expectedController);
  }

  public Map<RequestProcessor, String> getDependentRequestProcessors() {
    return dependentRequestProcessors;
  }

  public void setDependentRequestProcessors(Map<RequestProcessor, String> precedingRequestProcessors) {
    this.dependentRequestProcessors = precedingRequestProcessors;
  }

  public ResponseAction processRequest(RequestUri requestUri) {
    // Without the leading slash, as the hashed names the response compares it with.
    String path = requestUri.getTail(1, false);
    // For elements _classpath, js, app.js the tail after element 0 is js/app.js, which is what the
    // resource lookup receives.
    return ResponseFactory.getInstance().getResourceResponse(path);
  }

}
