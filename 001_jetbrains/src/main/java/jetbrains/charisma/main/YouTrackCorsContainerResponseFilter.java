/*
 * Adds CORS handling for REST responses on top of CorsContainerResponseFilter. Allowed origins are
 * read from the REST settings bean every time they are requested. Filtering forces an empty OK
 * response for OPTIONS requests and lets the base filter add its headers. It then exposes the
 * Location header and echoes any requested method back as the allowed method.
 */
package jetbrains.charisma.main;

import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerResponse;

import javax.ws.rs.core.Response;

import jetbrains.charisma.persistent.RestSettings;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.rpc.rest.runtime.CorsContainerResponseFilter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

public class YouTrackCorsContainerResponseFilter extends CorsContainerResponseFilter {
  private static final String ACCESS_CONTROL_REQUEST_METHOD = "Access-Control-Request-Method";
  private static final String ACCESS_CONTROL_ALLOW_METHODS = "Access-Control-Allow-Methods";
  private static final String ACCESS_CONTROL_EXPOSE_HEADERS = "Access-Control-Expose-Headers";

  protected Iterable<String> getAllowedOrigins() {
    // The lookup runs through _Txn.eval, so the settings are read inside a transaction on each
    // call rather than cached here.
    return (Iterable<String>) _Txn.eval(new _FunctionTypes._return_P0_E0<Iterable<String>>() {
      public Iterable<String> invoke() {
        return ((RestSettings) ServiceLocator.getBean("restSettings")).getAllowedOrigins();
      }
    });
  }

  @Override
  public ContainerResponse filter(ContainerRequest request, ContainerResponse response) {
    // Preflight requests are answered with an empty OK response
    if ("OPTIONS".equalsIgnoreCase(request.getMethod())) {
      response.setResponse(Response.ok().build());
    }

    ContainerResponse result = super.filter(request, response);
    // putSingle replaces any existing value, so Location becomes the only exposed header.
    result.getHttpHeaders().putSingle(ACCESS_CONTROL_EXPOSE_HEADERS, "Location");

    String requestedMethod = request.getHeaderValue(ACCESS_CONTROL_REQUEST_METHOD);
    // A missing or empty Access-Control-Request-Method leaves Access-Control-Allow-Methods
    // untouched here. Otherwise a value such as PUT is returned verbatim.
    if (requestedMethod != null && requestedMethod.length() > 0) {
      result.getHttpHeaders().putSingle(ACCESS_CONTROL_ALLOW_METHODS, requestedMethod);
    }

    return result;
  }
}
