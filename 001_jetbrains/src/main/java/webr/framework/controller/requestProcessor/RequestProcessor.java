/*
 * A contract for a request processor: isApplicable says whether it handles a URI, and
 * processRequest produces the response action. The processor also holds a map of dependent
 * processors to strings through the getter and setter.
 */
package webr.framework.controller.requestProcessor;

import java.util.Map;

import jetbrains.mps.webr.runtime.url.RequestUri;

import webr.framework.runtime.response.ResponseAction;

/**
 * One step of the central manager's request chain: the first applicable processor that returns a
 * response action answers the request; null lets the next one try.
 */
public interface RequestProcessor {
  boolean isApplicable(RequestUri requestUri);

  ResponseAction processRequest(RequestUri requestUri);

  Map<RequestProcessor, String> getDependentRequestProcessors();

  void setDependentRequestProcessors(Map<RequestProcessor, String> dependentRequestProcessors);
}
