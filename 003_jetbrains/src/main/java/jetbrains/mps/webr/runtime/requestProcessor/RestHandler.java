package jetbrains.mps.webr.runtime.requestProcessor;

import jetbrains.mps.webr.runtime.url.RequestUri;

/**
 * Serves a request under the REST path of the application on the current servlet request and
 * response.
 */
public interface RestHandler {
  /**
   * Returns the status written to the response, or -1 when the request was left unanswered.
   */
  int handle(RequestUri request);
}
