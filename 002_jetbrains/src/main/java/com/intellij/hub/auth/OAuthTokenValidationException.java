/*
 * Builds the exceptions raised while validating a token request, each tagged with the "token" help
 * prefix. Every static factory fixes a token error code and, for most of them, a description.
 * Header problems and unknown services map to INVALID_CLIENT. Bad codes, secrets, refresh tokens,
 * scopes and credentials map to INVALID_GRANT. Construction goes only through these factories.
 */
package com.intellij.hub.auth;

import com.intellij.hub.auth.oauth2.error.OAuthTokenErrorCode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OAuthTokenValidationException extends OAuthValidationException {
  /**
   * Used by invalidGrant, whose error therefore has no description text.
   */
  private OAuthTokenValidationException(@NotNull OAuthTokenErrorCode code) {
    this(code, null);
  }

  /**
   * Yields help anchors such as "#token." followed by the code's ASCII form.
   */
  private static final String DOC_PREFIX = "token";
  private OAuthTokenValidationException(@NotNull OAuthTokenErrorCode code, @Nullable String description) {
    super(code, description, DOC_PREFIX);
  }

  public static OAuthValidationException missingParameter(String parameterName) {
    return new OAuthTokenValidationException(
        OAuthTokenErrorCode.INVALID_REQUEST,
        "Parameter '" + parameterName + "' is required"
    );
  }

  public static OAuthValidationException invalidScope(String message) {
    return new OAuthTokenValidationException(
        OAuthTokenErrorCode.INVALID_SCOPE,
        message
    );
  }

  public static OAuthTokenValidationException unknownScope(String scopeName) {
    return new OAuthTokenValidationException(
        OAuthTokenErrorCode.INVALID_SCOPE,
        "Scope Service \"" + scopeName + "\" not found"
    );
  }

  /**
   * Both header checks, missing here and malformed in invalidAuthHeader, use INVALID_CLIENT rather
   * than INVALID_REQUEST.
   */
  public static OAuthValidationException missingAuthHeader() {
    return new OAuthTokenValidationException(
        OAuthTokenErrorCode.INVALID_CLIENT,
        "Authorization header was not passed"
    );
  }

  /**
   * Despite the name, the code produced is UNSUPPORTED_GRANT_TYPE.
   */
  public static OAuthValidationException invalidGrant() {
    return new OAuthTokenValidationException(OAuthTokenErrorCode.UNSUPPORTED_GRANT_TYPE);
  }

  /**
   * This and the factories below, down to invalidCredentials, all share INVALID_GRANT and differ
   * only in description.
   */
  public static OAuthValidationException invalidServiceSecret() {
    return new OAuthTokenValidationException(
        OAuthTokenErrorCode.INVALID_GRANT,
        "Invalid service secret"
    );
  }

  public static OAuthValidationException unknownAuthCode() {
    return new OAuthTokenValidationException(
        OAuthTokenErrorCode.INVALID_GRANT,
        "Unknown authorization code"
    );
  }

  public static OAuthValidationException invalidAuthCode() {
    return new OAuthTokenValidationException(
        OAuthTokenErrorCode.INVALID_GRANT,
        "Invalid authorization code"
    );
  }

  /**
   * Used when a refresh token belongs to a different client than the one asking.
   */
  public static OAuthValidationException wrongClient() {
    return new OAuthTokenValidationException(
        OAuthTokenErrorCode.INVALID_GRANT,
        "Refresh token is issued to another client"
    );
  }

  public static OAuthValidationException unknownRefreshToken() {
    return new OAuthTokenValidationException(
        OAuthTokenErrorCode.INVALID_GRANT,
        "Unknown refresh token"
    );
  }

  public static OAuthValidationException inaccessibleScope() {
    return new OAuthTokenValidationException(
        OAuthTokenErrorCode.INVALID_GRANT,
        "Requested scope does not match allowed by access token"
    );
  }

  public static OAuthValidationException invalidCredentials() {
    return new OAuthTokenValidationException(
        OAuthTokenErrorCode.INVALID_GRANT,
        "Invalid resource owner credentials"
    );
  }

  /**
   * The only token factory that uses UNAUTHORIZED_CLIENT.
   */
  public static OAuthValidationException untrustedService() {
    return new OAuthTokenValidationException(
        OAuthTokenErrorCode.UNAUTHORIZED_CLIENT,
        "Service is not verified"
    );
  }

  public static OAuthValidationException invalidAuthHeader() {
    return new OAuthTokenValidationException(
        OAuthTokenErrorCode.INVALID_CLIENT,
        "Invalid authorization header"
    );
  }

  /**
   * The service id is quoted into the message; a null id appears as "null".
   */
  public static OAuthValidationException unknownService(String clientServiceId) {
    return new OAuthTokenValidationException(
        OAuthTokenErrorCode.INVALID_CLIENT,
        "Service with id \"" + clientServiceId + "\" was not found"
    );
  }
}
