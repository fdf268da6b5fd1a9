// Stand-in for the sign-in server's client library: error codes of the token endpoint (RFC 6749, 5.2).
package com.intellij.hub.auth.oauth2.error;

import com.intellij.hub.core.Error;

import java.net.URI;

public enum OAuthTokenErrorCode implements OAuthErrorCode {
  INVALID_REQUEST("invalid_request", 400),
  INVALID_CLIENT("invalid_client", 401),
  INVALID_GRANT("invalid_grant", 400),
  UNAUTHORIZED_CLIENT("unauthorized_client", 400),
  UNSUPPORTED_GRANT_TYPE("unsupported_grant_type", 400),
  INVALID_SCOPE("invalid_scope", 400);

  private final String asciiCode;
  private final int code;

  OAuthTokenErrorCode(String asciiCode, int code) {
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
