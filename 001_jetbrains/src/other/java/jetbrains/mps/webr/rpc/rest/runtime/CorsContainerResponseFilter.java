/*
 * Adds CORS headers to responses whose request Origin is allowed. It echoes that origin in
 * Access-Control-Allow-Origin and sets Access-Control-Allow-Credentials to true. When the request
 * carried Access-Control-Request-Headers, it copies that value into Access-Control-Allow-Headers.
 * Subclasses supply the allowed origins through getAllowedOrigins.
 */
package jetbrains.mps.webr.rpc.rest.runtime;

import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerResponse;
import com.sun.jersey.spi.container.ContainerResponseFilter;

import java.util.Collections;

import jetbrains.mps.internal.collections.runtime.LinkedListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.backports.LinkedList;

public abstract class CorsContainerResponseFilter implements ContainerResponseFilter {
  private static final String ACCESS_CONTROL_HEADER = "Access-Control-Allow-Origin";
  private static final String ORIGIN_HEADER_NAME = "Origin";
  private static final String ACCESS_CONTROL_ALLOW_CREDENTIALS_HEADER = "Access-Control-Allow-Credentials";
  private static String ACCESS_CONTROL_ALLOW_HEADERS_HEADER = "Access-Control-Allow-Headers";
  private static String ACCESS_CONTROL_REQUEST_HEADERS_HEADER = "Access-Control-Request-Headers";

  public ContainerResponse filter(ContainerRequest request, ContainerResponse response) {
    // A null response is returned unchanged without touching headers.
    if (response != null) {
      String requestOrigin = request.getHeaderValue(ORIGIN_HEADER_NAME);
      if (isAllowedOrigin(requestOrigin)) {
        // Each put replaces any earlier value for that header with a one-element unmodifiable
        // list. The exact request origin is echoed because the CORS standard forbids the wildcard
        // origin when credentials are allowed.
        response.getHttpHeaders().put(ACCESS_CONTROL_HEADER, Collections.unmodifiableList(LinkedListSequence.fromListAndArray(new LinkedList<Object>(), requestOrigin)));
        response.getHttpHeaders().put(ACCESS_CONTROL_ALLOW_CREDENTIALS_HEADER, Collections.unmodifiableList(LinkedListSequence.fromListAndArray(new LinkedList<Object>(), true)));
        String requestedHeadersToAllow = request.getHeaderValue(ACCESS_CONTROL_REQUEST_HEADERS_HEADER);
        // Requested headers are echoed verbatim, with no check against a list. An absent or empty
        // request header adds nothing.
        if (requestedHeadersToAllow != null && requestedHeadersToAllow.length() > 0) {
          response.getHttpHeaders().put(ACCESS_CONTROL_ALLOW_HEADERS_HEADER, Collections.unmodifiableList(LinkedListSequence.fromListAndArray(new LinkedList<Object>(), requestedHeadersToAllow)));
        }
      }
    }
    return response;
  }

  protected abstract Iterable<String> getAllowedOrigins();

  /**
   * A missing Origin header is never allowed, so same-origin requests get no CORS headers. A null
   * allowed list means every origin passes. An empty list means none pass. Otherwise the origin
   * must match an entry exactly, since contains compares whole strings.
   */
  protected boolean isAllowedOrigin(String requestOrigin) {
    if (requestOrigin == null) {
      return false;
    }
    Iterable<String> allowedOrigins = this.getAllowedOrigins();
    if (allowedOrigins == null) {
      return true;
    }
    return Sequence.fromIterable(allowedOrigins).contains(requestOrigin);
  }
}
