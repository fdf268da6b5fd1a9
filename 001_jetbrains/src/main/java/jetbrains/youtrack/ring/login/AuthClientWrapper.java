/*
 * Builds OAuth2 login, logout and registration URLs, exchanges authorization codes and passwords
 * for tokens, resolves the user behind a bearer Authorization header, and checks the connection to
 * the remote accounts service. Every call fetches the current clients from the hubClientFactory
 * bean instead of keeping them, so clients rebuilt by the factory after a settings change are used
 * from the next call on. Client id, scope, secret and base URL are read from the settings entity,
 * so setSettings must be called before any method that reads them. Connection checks turn the
 * service's credential status into ConnectionTestResult constants and can write the failure
 * message back into the settings.
 */
package jetbrains.youtrack.ring.login;

import com.intellij.hub.auth.oauth2.consumer.OAuth2TokenLoadException;
import com.intellij.hub.auth.oauth2.token.AccessToken;
import com.intellij.hub.auth.request.AuthRequestParameter;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import javax.ws.rs.core.UriBuilder;

import jetbrains.charisma.authentication.IAuthenticationManager;
import jetbrains.charisma.authentication.LoginContext;
import jetbrains.charisma.main.HubPermissionManagementFeatureFlag;
import jetbrains.charisma.persistence.user.ExternalServiceUserImpl;
import jetbrains.charisma.service.UserService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.jetpass.client.FieldPartial;
import jetbrains.jetpass.client.accounts.BaseAccountsClient;
import jetbrains.jetpass.client.accounts.Partial;
import jetbrains.jetpass.client.accounts.ServiceCredentialsValidationResult;
import jetbrains.jetpass.client.oauth2.OAuth2Client;
import jetbrains.jetpass.client.oauth2.auth.CodeHandler;
import jetbrains.jetpass.client.oauth2.auth.OAuth2CodeFlow;
import jetbrains.jetpass.client.oauth2.token.OAuth2CodeResponseFlow;
import jetbrains.jetpass.client.oauth2.token.OAuth2ResourceOwnerFlow;
import jetbrains.jetpass.client.resource.RequestValidator;
import jetbrains.jetpass.rest.dto.ServiceJSON;
import jetbrains.jetpass.rest.dto.UserGroupJSON;
import jetbrains.jetpass.rest.dto.UserJSON;
import jetbrains.mps.webr.runtime.builderContext.BuilderThreadContext;
import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.ring.sync.RingUserSync;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.Nullable;

import webr.framework.controller.BaseApplication;
import webr.framework.runtime.response.ResponseAction;
import webr.framework.url.UrlUtil;

public class AuthClientWrapper {

  protected static Log log = LogFactory.getLog(AuthClientWrapper.class);
  private RequestValidator validator;
  /**
   * Settings entity that all flow builders, hubUri and testConnection read from, and that
   * testConnection writes connectionTestError to; it stays null until setSettings is called.
   */
  private Entity mySettings;

  /**
   * The redirect target is always getAuthUrl(), and targetUrl travels as the OAuth2 state
   * parameter. It therefore comes back to the callback, where exchange passes the same state on.
   */
  public String getLoginURL(boolean renew, boolean gateway, String message, String targetUrl) {
    return buildCodeFlow(renew, gateway, targetUrl, message, getAuthUrl()).getAuthUri().toASCIIString();
  }

  public String getLoginURL(boolean renew, boolean gateway, String targetUrl) {
    return getLoginURL(renew, gateway, null, targetUrl);
  }

  /**
   * Logout is a login URL with renew=true, which maps to RequestCredentials.REQUIRED, so the user
   * must enter credentials again. The state is the security navigator's after-login URL.
   */
  public String getLogoutURL() {
    return getLoginURL(true, false, null, ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).getAfterLoginUrl());
  }

  /**
   * Unlike login, registration redirects to the notificationsConfig baseUrl rather than the auth
   * callback, and it sends no state or message.
   */
  public String getRegistrationURL() {
    return buildCodeFlow(false, false, null, null, (String) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("notificationsConfig"), "baseUrl", String.class, null)).getRegisterUri().toASCIIString();
  }

  /**
   * renew and gateway are mutually exclusive. renew gives REQUIRED credentials, gateway gives
   * SKIP, and neither gives DEFAULT; both true throws an IllegalArgumentException with no message.
   */
  private OAuth2CodeFlow buildCodeFlow(boolean renew, boolean gateway, String state, String message, String redirectUri) {
    if (renew && gateway) {
      throw new IllegalArgumentException();
    }
    AuthRequestParameter.RequestCredentials credentials = renew ?
      AuthRequestParameter.RequestCredentials.REQUIRED :
      gateway ? AuthRequestParameter.RequestCredentials.SKIP :
        AuthRequestParameter.RequestCredentials.DEFAULT;
    OAuth2Client oauth2Client = ((HubClientFactory) ServiceLocator.getBean("hubClientFactory")).getClients().oauthClient();
    final OAuth2CodeFlow.Builder codeFlowBuilder = oauth2Client.codeFlow();
    codeFlowBuilder.message(message);
    // The serviceId is used both as the client id and as the requested scope.
    codeFlowBuilder.clientId((String) PrimitiveAssociationSemantics.get(getSettings(), "serviceId", String.class, null));
    codeFlowBuilder.addScope((String) PrimitiveAssociationSemantics.get(getSettings(), "serviceId", String.class, null));
    codeFlowBuilder.redirectUri(redirectUri);
    codeFlowBuilder.credentials(credentials);
    codeFlowBuilder.state(state);
    return codeFlowBuilder.build();
  }

  /**
   * During request processing the callback is the default base URL plus "/ringAuthenticated".
   * Outside a request, a builder thread context is opened only to compute the dispatch URL of the
   * RingAuthenticated action, and the finally block closes it even when URL building throws.
   */
  private String getAuthUrl() {
    final String url;
    if (BaseApplication.isInsideRequestProcessing()) {
      url = BaseApplication.getDefaultBaseURL() + "/ringAuthenticated";
    } else {
      BuilderThreadContext.initNonLocalBuilderThreadContext();
      try {
        url = UrlUtil.getDispatchActionUrl("RingAuthenticated", "");
      } finally {
        BuilderThreadContext.close();
      }
    }
    return url;
  }

  /**
   * Rebuilds the code flow with the same flags and redirect URI as getLoginURL, so the redirect
   * URI sent with the exchange equals the one used to obtain the code, as the OAuth2 code flow
   * requires. The settings' secret authenticates the exchange, and failures surface as
   * OAuth2TokenLoadException.
   */
  public AccessToken exchange(String code, @Nullable String state) throws OAuth2TokenLoadException {
    CodeHandler codeHandler = buildCodeFlow(false, false, state, null, getAuthUrl()).getCodeHandler();
    OAuth2CodeResponseFlow codeResponseFlow = codeHandler.exchange((String) PrimitiveAssociationSemantics.get(getSettings(), "secret", String.class, null), code, state);
    return codeResponseFlow.getToken();
  }

  /**
   * Uses the resource owner password flow and returns the user id carried by the token issued for
   * the context's login and password.
   */
  public String login(LoginContext context) {
    return buildOwnerFlow(context.getLogin(), context.getPassword()).getToken().getUser();
  }

  /**
   * Unlike the code flow, the client secret is sent together with the user's credentials in the
   * same request.
   */
  private OAuth2ResourceOwnerFlow buildOwnerFlow(String login, String password) {
    OAuth2Client oauth2Client = ((HubClientFactory) ServiceLocator.getBean("hubClientFactory")).getClients().oauthClient();
    final OAuth2ResourceOwnerFlow.Builder ownerFlowBuilder = oauth2Client.resourceOwnerFlow();
    ownerFlowBuilder.clientId((String) PrimitiveAssociationSemantics.get(getSettings(), "serviceId", String.class, null));
    ownerFlowBuilder.addScope((String) PrimitiveAssociationSemantics.get(getSettings(), "serviceId", String.class, null));
    ownerFlowBuilder.clientSecret((String) PrimitiveAssociationSemantics.get(getSettings(), "secret", String.class, null));
    ownerFlowBuilder.username(login);
    ownerFlowBuilder.password(password);
    return ownerFlowBuilder.build();
  }

  /**
   * The accounts client's URL builder produces this URL for the configured serviceId, with
   * wikiMessage passed along.
   */
  public String getVerificationURL(String wikiMessage) {
    return getAccountsClient().getUrlBuilder().getServiceURL((String) PrimitiveAssociationSemantics.get(getSettings(), "serviceId", String.class, null), wikiMessage);
  }

  public String getUserProfileURL(String userId) {
    return hubUri("jpapuser", userId);
  }

  public String getUserGroupURL(String groupId) {
    return hubUri("jpapusergroup", groupId);
  }

  public String getUserGroupsURL() {
    return hubUri("admin", "usergroups");
  }

  public UserGroupJSON getUserGroup(String id, Partial<Partial.UserGroup> partial) {
    return getAccountsClient().getUserGroupClient().getUserGroup(id, partial);
  }

  /**
   * Appends each segment to the settings url. For example, base B with ("jpapuser", "42") gives
   * B/jpapuser/42. A null or malformed base url makes UriBuilder throw IllegalArgumentException,
   * which is logged only at debug level, and null is returned, so callers must handle null.
   */
  private String hubUri(String... path) {
    try {
      UriBuilder uriBuilder = UriBuilder.fromUri((String) PrimitiveAssociationSemantics.get(getSettings(), "url", String.class, null));
      if (path != null) {
        for (String p : path) {
          uriBuilder.path(p);
        }
      }
      return uriBuilder.build().toASCIIString();
    } catch (IllegalArgumentException e) {
      if (log.isDebugEnabled()) {
        log.debug("Can't get Ring URL", e);
      }
      return null;
    }
  }

  public BaseAccountsClient getAccountsClient() {
    return ((HubClientFactory) ServiceLocator.getBean("hubClientFactory")).getClients().accountsClient();
  }

  /**
   * Built with null service id and secret, so its requests carry no service credentials.
   */
  public BaseAccountsClient getAnonymousAccountsClient() {
    return ((HubClientFactory) ServiceLocator.getBean("hubClientFactory")).getClients().anonymousAccountsClient();
  }

  /**
   * Uses the client built with the fixed ten-minute connect and read timeouts from
   * ConnectOptionsState.
   */
  public BaseAccountsClient getAccountsClientWithLongTimeouts() {
    return ((HubClientFactory) ServiceLocator.getBean("hubClientFactory")).getClients().accountsClientForRemoteApi();
  }

  /**
   * Empty or non-Bearer headers give null. A token without a user id is a service token: the
   * ExternalServiceUser with that serviceId is returned, or a new one is constructed from the URL
   * fetched for that service. A token with a user id resolves the local user through RingUserSync.
   */
  public Entity getUserByAuthHeader(String authorizationHeader) {
    if (authorizationHeader == null || authorizationHeader.length() == 0) return null;
    if (!authorizationHeader.startsWith("Bearer ")) {
      // Only bearer tokens are handled here
      return null;
    }
    final AccessToken token = getAccessTokenByAuthHeader(authorizationHeader);
    final String userId = token.getUser();
    if (userId == null || userId.length() == 0) {
      final String serviceId = token.getClient();
      // Looks up the first ExternalServiceUser whose serviceId equals the token's client id.
      final Entity user = QueryOperations.getFirst(QueryOperations.query(null, "ExternalServiceUser", new PropertyEqual("serviceId", serviceId)));
      if (EntityOperations.equals(user, null)) {
        final ServiceJSON json = getAccountsClient().getServiceClient().getService(serviceId, new FieldPartial(Partial.Service.URL));
        return ExternalServiceUserImpl.constructor(serviceId, json.getUrl());
      }
      return user;
    } else {
      final RingUserSync syncUtil = new RingUserSync(this, userId);
      final Entity user;
      // With the permission-management flag on, the local user is synced only when missing. With
      // it off, the user is resolved and synced on every request.
      if (((HubPermissionManagementFeatureFlag) ServiceLocator.getBean("hubPermissionManagementFeatureFlag")).isEnabled()) {
        user = syncUtil.resolveOrSyncIfMissing();
      } else {
        user = syncUtil.resolveAndSync();
      }
      // Flushes the current transient session so changes made by the sync are written before the
      // entity is returned.
      DnqUtils.getCurrentTransientSession().flush();
      return user;
    }
  }

  public AccessToken getAccessTokenByAuthHeader(String authorizationHeader) {
    return getValidator().getAccessToken(authorizationHeader);
  }

  /**
   * Clears connectionTestError on success and stores the result's message otherwise, so the
   * settings show the outcome of the last test that stored its result. The identity check against
   * OK works because OK is a single shared instance and OTHER never returns it.
   */
  public ConnectionTestResult testConnection() {
    final ConnectionTestResult connectionTestResult = testConnectionToHub();
    if (connectionTestResult == ConnectionTestResult.OK) {
      PrimitiveAssociationSemantics.set(getSettings(), "connectionTestError", null, String.class);
    } else {
      PrimitiveAssociationSemantics.set(getSettings(), "connectionTestError", connectionTestResult.getMessage(), String.class);
    }
    return connectionTestResult;
  }

  /**
   * With storeResult the outcome is also written to the settings (see testConnection()).
   */
  public ConnectionTestResult testConnection(boolean storeResult) {
    return (storeResult ? testConnection() : testConnectionToHub());
  }

  /**
   * Asks the current accounts client each time, so after the factory rebuilds its clients the new
   * client's validator is used.
   */
  private RequestValidator getValidator() {
    final RequestValidator validator = getAccountsClient().getOAuthRequestValidator();
    if (validator != this.validator) {
      this.validator = validator;
    }
    return validator;
  }

  /**
   * Runs in a fixed order. First the service credentials must check out; then the local root user
   * must have ringData with a ringUserId, and that remote user must be found. Any exception along
   * the way becomes OTHER with the exception's message, marked neither registered nor verified.
   */
  private ConnectionTestResult testConnectionToHub() {
    try {
      final BaseAccountsClient accountsClient = getAccountsClient();
      ServiceCredentialsValidationResult result = accountsClient.checkServiceCredentials();
      if (result.getStatus() != ServiceCredentialsValidationResult.Status.OK) {
        if (log.isInfoEnabled()) {
          log.info(result.getStatus().getMessage() + ": " + result.getMessage());
        }
        switch (result.getStatus()) {
          case EMPTY_URL:
            return ConnectionTestResult.EMPTY_URL;
          case MALFORMED_URL:
            return ConnectionTestResult.MALFORMED_URL;
          case UNKNOWN_HOST:
            return ConnectionTestResult.UNKNOWN_HOST;
          case CANT_CONNECT:
            return ConnectionTestResult.CANT_CONNECT;
          case TIMEOUT:
            return ConnectionTestResult.TIMEOUT;
          case WRONG_URL:
            return ConnectionTestResult.WRONG_URL;
          // Undefined credentials and an unregistered service are both reported as not registered.
          case SERVICE_CREDENTIALS_UNDEFINED:
          case SERVICE_NOT_REGISTERED:
            return ConnectionTestResult.SERVICE_NOT_REGISTERED;
          case SERVICE_WRONG_SECRET:
            return ConnectionTestResult.SERVICE_WRONG_SECRET;
          case SERVICE_NOT_VERIFIED:
            return ConnectionTestResult.SERVICE_NOT_VERIFIED;
          // Statuses without a matching constant keep the status's own message.
          default:
            return ConnectionTestResult.OTHER(result.getStatus().getMessage(), false, false);
        }
      }
      // A root user without ringData has never been linked to a remote user, so the check stops at
      // ROOT_NOT_EXPORTED.
      final Entity rootUD = AssociationSemantics.getToOne(((UserService) ServiceLocator.getBean("userService")).getRoot(), "ringData");
      if (EntityOperations.equals(rootUD, null)) return ConnectionTestResult.ROOT_NOT_EXPORTED;
      // Only the ID field is requested. A null answer gives ROOT_UNRESOLVED.
      final UserJSON remoteRoot = accountsClient.getUserClient().getUser(
        (String) PrimitiveAssociationSemantics.get(rootUD, "ringUserId", String.class, null),
        Partial.user(Partial.User.ID));
      if (remoteRoot != null) {
        return ConnectionTestResult.OK;
      }
      return ConnectionTestResult.ROOT_UNRESOLVED;
    } catch (Exception e) {
      return ConnectionTestResult.OTHER(e.getMessage(), false, false);
    }
  }

  public Entity getSettings() {
    return mySettings;
  }

  public void setSettings(Entity value) {
    mySettings = value;
  }

  /**
   * Logs the failure at error level and redirects to the login page with the state and a message
   * ending in the exception's message.
   */
  public static ResponseAction handleOauthException(String state, Exception e) {
    String msg = "OAuth2 Authentication (Ring) Failed";
    if (log.isErrorEnabled()) {
      log.error(msg, e);
    }
    return ((IAuthenticationManager) ServiceLocator.getBean("authenticationManager")).redirectToLoginWithError(state, msg + ": " + e.getMessage());
  }

}
