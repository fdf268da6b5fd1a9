/*
 * Maps AuthentificationException to HTTP 401 Unauthorized and is registered with JAX-RS through
 * @Provider. The headers start from whatever the base mapper supplies. WWW-Authenticate is then
 * set to X-Ticket-Sharing, replacing any value the base gave for that key.
 */
package jetbrains.youtrack.integration.zendesk.rest;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.rpc.rest.runtime.BaseExceptionMapper;

@Provider
public class AuthentificationExceptionMapper extends BaseExceptionMapper<AuthentificationException> {

  private static final String WWW_AUTHENTIFICATE_HEADER = "WWW-Authenticate";
  private static final String WWW_AUTHENTIFICATE_HEADER_VALUE = "X-Ticket-Sharing";

  public AuthentificationExceptionMapper() {
    super(AuthentificationException.class);
  }

  @Override
  public Response.StatusType getStatus(AuthentificationException exception) {
    return Response.Status.UNAUTHORIZED;
  }

  @Override
  public Map<String, Object> getHeaders(AuthentificationException exception) {
    Map<String, Object> superHeaders = super.getHeaders(exception);
    // Copying into a new map keeps the map returned by the base class unmodified.
    Map<String, Object> result = MapSequence.fromMap(new HashMap<String, Object>());
    MapSequence.fromMap(result).putAll(superHeaders);
    MapSequence.fromMap(result).put(WWW_AUTHENTIFICATE_HEADER, WWW_AUTHENTIFICATE_HEADER_VALUE);
    return result;
  }
}
