// Stand-in for the sign-in server's client library: error codes of the authorization endpoint (RFC 6749, 4.1.2.1).
package com.intellij.hub.auth.oauth2.error;

import com.intellij.hub.core.Error;

import java.net.URI;

public enum OAuthAuthErrorCode implements OAuthErrorCode {
  INVALID_REQUEST("invalid_request", 400),
  UNAUTHORIZED_CLIENT("unauthorized_client", 401),
  ACCESS_DENIED("access_denied", 403),
  UNSUPPORTED_RESPONSE_TYPE("unsupported_response_type", 400),
  INVALID_SCOPE("invalid_scope", 400),
  SERVER_ERROR("server_error", 500),
  TEMPORARILY_UNAVAILABLE("temporarily_unavailable", 503);

  private final String asciiCode;
  private final int code;

  OAuthAuthErrorCode(String asciiCode, int code) {
    this.asciiCode = asciiCode;
    this.code = code;
  }

  public String getASCIICode() {
    return asciiCode;
  }

  public int getCode() {
    return code;
  }

  public Error createError(String description) {
    return createError(description, null);
  }

  public Error createError(String description, URI uri) {
    return new Error(asciiCode, code, description, uri);
  }
}
