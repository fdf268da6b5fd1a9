/*
 * Callback that QueryParametersParser calls once for each key and value pair.
 */
package jetbrains.mps.webr.runtime.filter;

/**
 * Receives the parameters of a query string, still URL-encoded, in order.
 */
public interface QueryParameterListener {
  void parameter(String key, String value);
}
