/*
 * Supplies the 422 status as a Response.StatusType, so it can be passed wherever JAX-RS accepts a
 * status.
 */
package jetbrains.youtrack.integration.zendesk.rest;

import javax.ws.rs.core.Response;

/**
 * HTTP statuses the helpdesk protocol uses that JAX-RS 1 does not name.
 */
public enum ResponseStatus implements Response.StatusType {
  UNPROCESSABLE_ENTITY(422, "Unprocessable Entity");

  private final int code;
  private final String reason;

  ResponseStatus(int code, String reason) {
    this.code = code;
    this.reason = reason;
  }

  public int getStatusCode() {
    return code;
  }

  /**
   * Fixed to CLIENT_ERROR. This is correct only while every constant has a 4xx code.
   */
  public Response.Status.Family getFamily() {
    return Response.Status.Family.CLIENT_ERROR;
  }

  public String getReasonPhrase() {
    return reason;
  }
}
