// Stand-in for the sign-in server's client library: an error as the sign-in server reports it (OAuth 2.0 error response).
package com.intellij.hub.core;

import java.net.URI;

public class Error {
  private final String error;
  private final Integer code;
  private final String description;
  private final URI uri;

  public Error(String error, Integer code, String description, URI uri) {
    this.error = error;
    this.code = code;
    this.description = description;
    this.uri = uri;
  }

  /**
   * The ASCII error code, e.g. "invalid_grant".
   */
  public String getError() {
    return error;
  }

  public Integer getCode() {
    return code;
  }

  public String getDescription() {
    return description;
  }

  public URI getUri() {
    return uri;
  }

  @Override
  public String toString() {
    return error + (description != null ? ": " + description : "");
  }
}
