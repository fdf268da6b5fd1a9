/*
 * Offers a static helper that starts a JAX-RS response with the unprocessable-entity status.
 */
package jetbrains.youtrack.integration.zendesk.rest;

import javax.ws.rs.core.Response;

/**
 * Rest utils.
 */
public class NHDRestUtil {

  private NHDRestUtil() {
  }

  public static Response.ResponseBuilder getUnprocessableResponse() {
    return Response.status(ResponseStatus.UNPROCESSABLE_ENTITY.getStatusCode());
  }
}
