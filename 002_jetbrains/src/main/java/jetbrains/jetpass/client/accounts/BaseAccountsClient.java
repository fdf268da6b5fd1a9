/*
 * Abstract client for the Hub accounts REST API. Subclasses supply the base URL, root WebResource,
 * token holder, request validator and HubClient, and this base turns them into ready-to-use
 * pieces. Each per-area client getter pairs the root resource with the token holder. The URL
 * helpers delegate to the HubClient's URL builder. checkServiceCredentials runs a staged probe:
 * URL syntax, then Hub reachability, then token fetch, then service lookup. It returns at the
 * first failing stage with a status that describes the failure.
 */
package jetbrains.jetpass.client.accounts;

import com.intellij.hub.auth.oauth2.consumer.OAuth2TokenLoadException;
import com.intellij.hub.auth.oauth2.consumer.TokenHolder;
import com.intellij.hub.auth.oauth2.error.OAuthTokenErrorCode;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;

import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

import jetbrains.jetpass.client.hub.HubClient;
import jetbrains.jetpass.client.hub.HubURLBuilder;
import jetbrains.jetpass.client.oauth2.token.OAuth2TokenFlow;
import jetbrains.jetpass.client.resource.RequestValidator;
import jetbrains.jetpass.rest.dto.ErrorJSON;
import jetbrains.jetpass.rest.dto.PermissionJSON;
import jetbrains.jetpass.rest.dto.ServiceJSON;
import jetbrains.jetpass.rest.dto.SpaceJSON;
import jetbrains.jetpass.rest.dto.UserJSON;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base class for REST accounts clients
 */
public abstract class BaseAccountsClient {

  /**
   * Protected, so only subclasses can create instances.
   */
  protected BaseAccountsClient() {
  }

  /**
   * Service ID to use it's credentials to access JetBrains Hub.
   * Actually service ID registered in JetBrains Hub for this service.
   *
   * @return service ID
   */
  @Nullable
  abstract public String getClientServiceId();

  /**
   * Returns Token Holder to use it's credentials to access JetBrains Hub
   *
   * @return Token Holder
   */
  @Nullable
  abstract public OAuth2TokenFlow getTokenHolder();

  /**
   * checkServiceCredentials reports a null or empty value as EMPTY_URL before any network call.
   */
  @Nullable
  abstract public String getBaseURL();

  /**
   * Shared base that every per-area client built below is created from.
   */
  @NotNull
  abstract public WebResource getRootResource();

  @NotNull
  abstract public RequestValidator getOAuthRequestValidator();

  /**
   * Source of the Jersey client, the OAuth client used for the reachability probe, and the URL
   * builder.
   */
  @NotNull
  abstract public HubClient getHubClient();

  /**
   * Checks that service credentials are correct.
   * In case of errors it tries to return best matched user friendly result.
   *
   * @return service credentials validation result
   */
  @NotNull
  public ServiceCredentialsValidationResult checkServiceCredentials() {
    // Each stage returns on its first failure, so later stages can assume that earlier ones
    // passed.
    String baseURL = getBaseURL();
    if (baseURL == null || baseURL.length() == 0) {
      return new ServiceCredentialsValidationResult(ServiceCredentialsValidationResult.Status.EMPTY_URL);
    }
    try {
      // The URL object is built only to check syntax and is then discarded; for example, a string
      // with no protocol throws and yields MALFORMED_URL.
      new URL(baseURL);
    } catch (MalformedURLException ex) {
      return new ServiceCredentialsValidationResult(ServiceCredentialsValidationResult.Status.MALFORMED_URL);
    }
    try {
      // Fetching the Hub scope serves as a reachability probe and its result is ignored. A
      // UniformInterfaceException means a server answered with an error status, so the host is
      // reachable but the URL is reported as WRONG_URL.
      getHubClient().getOAuthClient().getHubScope();
    } catch (UniformInterfaceException ex) {
      return new ServiceCredentialsValidationResult(ServiceCredentialsValidationResult.Status.WRONG_URL, ex.getMessage());
    } catch (RuntimeException ex) {
      // unwrap runtime wrappers to find the underlying network error
      Throwable cause = ex;
      // Walks down the cause chain while the current throwable is a RuntimeException with a
      // distinct cause. It stops at a self-referencing cause, so it cannot loop forever. For
      // example, a ClientHandlerException wrapping a ConnectException ends at the ConnectException
      // and maps to CANT_CONNECT.
      while (cause instanceof RuntimeException && cause.getCause() != null && cause.getCause() != cause)
        cause = cause.getCause();
      ServiceCredentialsValidationResult.Status status;
      if (cause instanceof UnknownHostException) {
        status = ServiceCredentialsValidationResult.Status.UNKNOWN_HOST;
      } else if (cause instanceof ConnectException) {
        status = ServiceCredentialsValidationResult.Status.CANT_CONNECT;
      } else if (cause instanceof SocketTimeoutException) {
        status = ServiceCredentialsValidationResult.Status.TIMEOUT;
      } else {
        // Any other cause, including a RuntimeException with no cause at all, is also reported as
        // CANT_CONNECT.
        status = ServiceCredentialsValidationResult.Status.CANT_CONNECT;
      }
      return new ServiceCredentialsValidationResult(status, cause.getMessage());
    }

    // Credentials are checked only after the Hub is known to be reachable; a null holder means
    // none were configured.
    TokenHolder tokenHolder = getTokenHolder();
    if (tokenHolder == null) {
      return new ServiceCredentialsValidationResult(ServiceCredentialsValidationResult.Status.SERVICE_CREDENTIALS_UNDEFINED);
    }

    try {
      // Forces a token fetch, so a bad client ID or secret surfaces as OAuth2TokenLoadException
      // before the service lookup.
      tokenHolder.getToken();
      try {
        // A null result from the lookup by this service's own ID is reported as
        // SERVICE_NOT_REGISTERED; any non-null result counts as OK.
        ServiceJSON service = getServiceClient().getService(getClientServiceId(), Partial.service(Partial.Service.VERIFIED));
        if (service == null) {
          return new ServiceCredentialsValidationResult(ServiceCredentialsValidationResult.Status.SERVICE_NOT_REGISTERED, "Service was not found in HUB");
        }
        return new ServiceCredentialsValidationResult(ServiceCredentialsValidationResult.Status.OK);
      } catch (UniformInterfaceException e) {
        try {
          // The error body is read as ErrorJSON and its error code is compared with the OAuth
          // error codes.
          ErrorJSON errorJSON = e.getResponse().getEntity(ErrorJSON.class);
          if (errorJSON != null) {
            if (isInvalidClientResponse(errorJSON.getError(), OAuthTokenErrorCode.INVALID_CLIENT.getASCIICode())) {
              return new ServiceCredentialsValidationResult(ServiceCredentialsValidationResult.Status.SERVICE_NOT_REGISTERED);
            } else if (isUnauthorizedClientResponse(errorJSON.getError(), OAuthTokenErrorCode.UNAUTHORIZED_CLIENT.getASCIICode())) {
              return new ServiceCredentialsValidationResult(ServiceCredentialsValidationResult.Status.SERVICE_NOT_VERIFIED);
            } else {
              return new ServiceCredentialsValidationResult(ServiceCredentialsValidationResult.Status.OTHER, errorJSON.getError_description());
            }
          }
        } catch (ClientHandlerException ignored) {
          // ignoring json deserialization errors
        }
        // Reached when the body was null or could not be parsed: HTTP 403 maps to
        // SERVICE_NOT_VERIFIED, and every other status maps to CANT_CONNECT.
        if (e.getResponse().getClientResponseStatus() == ClientResponse.Status.FORBIDDEN) {
          return new ServiceCredentialsValidationResult(ServiceCredentialsValidationResult.Status.SERVICE_NOT_VERIFIED);
        } else {
          return new ServiceCredentialsValidationResult(ServiceCredentialsValidationResult.Status.CANT_CONNECT, e.getMessage());
        }
      }
    } catch (OAuth2TokenLoadException ex) {
      ServiceCredentialsValidationResult.Status status;
      String message;
      // Maps token errors as follows: invalid_client means not registered, invalid_grant means
      // wrong secret, and unauthorized_client means not verified.
      if (isInvalidClientException(ex.getError(), OAuthTokenErrorCode.INVALID_CLIENT.getASCIICode())) {
        status = ServiceCredentialsValidationResult.Status.SERVICE_NOT_REGISTERED;
        message = "Service is not registered in HUB: " + ex.getDescription();
      } else if (isInvalidGrantException(ex.getError(), OAuthTokenErrorCode.INVALID_GRANT.getASCIICode())) {
        status = ServiceCredentialsValidationResult.Status.SERVICE_WRONG_SECRET;
        message = "Service secret is invalid: " + ex.getDescription();
      } else if (isUnauthorizedClientException(ex.getError(), OAuthTokenErrorCode.UNAUTHORIZED_CLIENT.getASCIICode())) {
        status = ServiceCredentialsValidationResult.Status.SERVICE_NOT_VERIFIED;
        message = ex.getDescription();
      } else {
        // Unknown error codes also count as not registered, and the message joins the raw code and
        // description, e.g. "x: y".
        status = ServiceCredentialsValidationResult.Status.SERVICE_NOT_REGISTERED;
        message = ex.getError() + ": " + ex.getDescription();
      }
      return new ServiceCredentialsValidationResult(status, message);
    } catch (Exception ex) {
      // Catches anything else thrown by the token fetch or the lookup, such as runtime network
      // failures. UniformInterfaceException never reaches here because the inner catch handles it.
      return new ServiceCredentialsValidationResult(ServiceCredentialsValidationResult.Status.CANT_CONNECT, ex.getMessage());
    }
  }

  @NotNull
  public Client getClient() {
    // All HTTP traffic goes through the HubClient's Jersey client, so the timeouts read below
    // belong to that same instance.
    return getHubClient().getJerseyClient();
  }

  @Nullable
  public Integer getConnectTimeout() {
    // Null when the property is unset; a non-Integer value makes the cast throw
    // ClassCastException.
    return (Integer) getClient().getProperties().get("com.sun.jersey.client.property.connectTimeout");
  }

  @Nullable
  public Integer getReadTimeout() {
    return (Integer) getClient().getProperties().get("com.sun.jersey.client.property.readTimeout");
  }

  @NotNull
  public EventClient getEventClient() {
    // Every call builds a fresh client, and nothing is cached. All the clients share the root
    // resource and the token holder, which is passed along even if it is null.
    return new EventClient(getRootResource(), getTokenHolder());
  }

  @NotNull
  public UserClient getUserClient() {
    return new UserClient(getRootResource(), getTokenHolder());
  }

  @NotNull
  public UserGroupClient getUserGroupClient() {
    return new UserGroupClient(getRootResource(), getTokenHolder());
  }

  @NotNull
  public ServiceClient getServiceClient() {
    return new ServiceClient(getRootResource(), getTokenHolder());
  }

  @NotNull
  public SettingClient getSettingsClient() {
    return new SettingClient(getRootResource(), getTokenHolder());
  }

  @NotNull
  public RoleClient getRoleClient() {
    return new RoleClient(getRootResource(), getTokenHolder());
  }

  @NotNull
  public AuthModuleClient getAuthModuleClient() {
    return new AuthModuleClient(getRootResource(), getTokenHolder());
  }

  @NotNull
  public AuthProviderClient getAuthProviderClient() {
    return new AuthProviderClient(getRootResource(), getTokenHolder());
  }

  @Deprecated
  @NotNull
  public SpaceClient getSpaceClient() {
    return new SpaceClient(getRootResource(), getTokenHolder());
  }

  @NotNull
  public ProjectClient getProjectClient() {
    return new ProjectClient(getRootResource(), getTokenHolder());
  }

  @NotNull
  public ResourceClient getResourceClient() {
    return new ResourceClient(getRootResource(), getTokenHolder());
  }

  @NotNull
  public KeyStoreClient getStoreClient() {
    return new KeyStoreClient(getRootResource(), getTokenHolder());
  }

  @NotNull
  public CertificateClient getCertificateClient() {
    return new CertificateClient(getRootResource(), getTokenHolder());
  }

  @NotNull
  public PermissionClient getPermissionClient() {
    return new PermissionClient(getRootResource(), getTokenHolder());
  }

  @Deprecated
  @NotNull
  public SpaceRoleClient getSpaceRoleClient() {
    return new SpaceRoleClient(getRootResource(), getTokenHolder());
  }

  @NotNull
  public ProjectRoleClient getProjectRoleClient() {
    return new ProjectRoleClient(getRootResource(), getTokenHolder());
  }

  @NotNull
  public UserDetailClient getUserDetailClient() {
    return new UserDetailClient(getRootResource(), getTokenHolder());
  }

  @Nullable
  public UserJSON getGuest(Partial<Partial.User> partial) {
    final UserClient userClient = getUserClient();
    // Delegates to a fresh UserClient, and the partial selects which user fields are requested.
    return userClient.guest(partial);
  }

  @Deprecated
  @NotNull
  public Iterable<SpaceJSON> getAccessibleSpaces(UserJSON user, PermissionJSON permission, Partial<Partial.Space> partial) {
    final SpaceClient spaceClient = getSpaceClient();
    // User and permission must be non-null. IDs "u1" and "p1" give the query "accessible(for:
    // {u1}, with: {p1})".
    final String query = String.format("accessible(for: {%s}, with: {%s})", user.getId(), permission.getId());
    // The cast is needed because top returns a more general filter type. Only the spaces of the
    // single page returned are passed back.
    SpaceClient.Page page = spaceClient.getSpacePage(((SpaceClient.Filter) SpaceClient.filter().top(-1)).query(query), partial);
    return page.getSpaces();
  }

  @NotNull
  public HubURLBuilder getUrlBuilder() {
    // The three URL helpers below call this method on each use and pass their arguments through
    // unchanged.
    return getHubClient().getURLBuilder();
  }

  public String getServiceURL(String serviceId, String wikiMessage) {
    return getUrlBuilder().getServiceURL(serviceId, wikiMessage);
  }

  public String getUserProfileURL(String userId) {
    return getUrlBuilder().getUserProfileURL(userId);
  }

  public String getGroupURL(String groupId) {
    return getUrlBuilder().getGroupURL(groupId);
  }

  /**
   * This helper and the four below share one body: a null-safe equality check where a null error
   * matches only a null code.
   */
  private static boolean isInvalidClientResponse(Object error, Object code) {
    return error != null ? error.equals(code) : error == code;
  }

  private static boolean isUnauthorizedClientResponse(Object error, Object code) {
    return error != null ? error.equals(code) : error == code;
  }

  private static boolean isInvalidClientException(Object error, Object code) {
    return error != null ? error.equals(code) : error == code;
  }

  private static boolean isInvalidGrantException(Object error, Object code) {
    return error != null ? error.equals(code) : error == code;
  }

  private static boolean isUnauthorizedClientException(Object error, Object code) {
    return error != null ? error.equals(code) : error == code;
  }
}
