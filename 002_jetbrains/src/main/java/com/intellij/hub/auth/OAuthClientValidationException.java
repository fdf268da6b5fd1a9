/*
 * Builds the exceptions raised when an authorization request from a client fails validation. Each
 * static factory pairs an authorization error code with a readable description and tags it with
 * the "auth" help prefix. The constructors are private, so these factories are the only way to
 * create one. The base class turns the code, description and prefix into an error with a help
 * link.
 */
package com.intellij.hub.auth;

import com.intellij.hub.auth.oauth2.error.OAuthAuthErrorCode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OAuthClientValidationException extends OAuthValidationException {
  /**
   * Becomes the anchor prefix of the help link, as in "#auth." followed by the error code's ASCII
   * form.
   */
  private static final String DOC_PREFIX = "auth";

  /**
   * Passes a null description, so the error carries only the code and the help link;
   * invalidResponseType relies on this.
   */
  private OAuthClientValidationException(@NotNull OAuthAuthErrorCode code) {
    this(code, null);
  }

  private OAuthClientValidationException(@NotNull OAuthAuthErrorCode code, @Nullable String message) {
    super(code, message, DOC_PREFIX);
  }

  /**
   * For example, "scope" yields "Parameter 'scope' is required" under INVALID_REQUEST; a null name
   * is concatenated as "null".
   */
  public static OAuthValidationException missingParameter(String parameterName) {
    return new OAuthClientValidationException(
        OAuthAuthErrorCode.INVALID_REQUEST,
        "Parameter '" + parameterName + "' is required"
    );
  }

  public static OAuthValidationException invalidScope(String message) {
    return new OAuthClientValidationException(
        OAuthAuthErrorCode.INVALID_SCOPE,
        message
    );
  }

  /**
   * Shares the INVALID_SCOPE code with invalidScope but builds a fixed message around the scope
   * name, and returns the subclass type.
   */
  public static OAuthClientValidationException unknownScope(String scopeName) {
    return new OAuthClientValidationException(
        OAuthAuthErrorCode.INVALID_SCOPE,
        "Scope Service \"" + scopeName + "\" not found"
    );
  }

  /**
   * A CSRF token mismatch is reported with the SERVER_ERROR code.
   */
  public static OAuthClientValidationException invalidCSRFCode() {
    return new OAuthClientValidationException(
        OAuthAuthErrorCode.SERVER_ERROR,
        "Invalid CSRF token recieved."
    );
  }

  public static OAuthValidationException cantGiveGuestOfflineAccess() {
    return new OAuthClientValidationException(
        OAuthAuthErrorCode.INVALID_REQUEST,
        "Unable request offline access for Guest"
    );
  }

  public static OAuthValidationException invalidResponseType() {
    return new OAuthClientValidationException(OAuthAuthErrorCode.UNSUPPORTED_RESPONSE_TYPE);
  }

  public static OAuthValidationException invalidParameter(String parameterName) {
    return new OAuthClientValidationException(
        OAuthAuthErrorCode.INVALID_REQUEST,
        "Parameter '" + parameterName + "' is invalid"
    );
  }

  /**
   * Uses INVALID_REQUEST, while the token-side unknownService uses INVALID_CLIENT for the same
   * message.
   */
  public static OAuthClientValidationException unknownService(String serviceId) {
    return new OAuthClientValidationException(
        OAuthAuthErrorCode.INVALID_REQUEST,
        "Service with id \"" + serviceId + "\" was not found"
    );
  }

  /**
   * Covers a client service that has no registered redirect URIs at all; the requested URI is
   * quoted so an administrator can register it.
   */
  public static OAuthValidationException serviceHasNoRedirectURI(String clientServiceName, String requestedRedirectURI) {
    return new OAuthClientValidationException(
        OAuthAuthErrorCode.UNAUTHORIZED_CLIENT,
        "Unregistered Redirect URI. " +
        "Client service '" + clientServiceName + "' " +
        "is not authorized to request an authorization entity using this method because the service has no registered " +
        "'Redirect URIs'. " +
        "If you have HUB administrator permissions and the URI " + requestedRedirectURI + " " +
        "does belong to '" + clientServiceName + "', " +
        "please add this URI to the list of 'Redirect URIs' in the service settings in HUB."
    );
  }

  /**
   * Covers a service that has redirect URIs, none of which matches the requested one; it also uses
   * UNAUTHORIZED_CLIENT.
   */
  public static OAuthValidationException unregisteredRedirectURI(String clientServiceName, String requestedRedirectURI) {
    return new OAuthClientValidationException(
        OAuthAuthErrorCode.UNAUTHORIZED_CLIENT,
        "Unregistered Redirect URI. " +
        "Client service '" + clientServiceName + "' " +
        "requests authorization entity for the URI " +
        "which is not registered in HUB: " + requestedRedirectURI + ". " +
        "If you have HUB administrator permissions and the suspicious URI does belong to '" + clientServiceName + "', " +
        "please add this URI to the list of 'Redirect URIs' in the service settings in HUB"
    );
  }
}
