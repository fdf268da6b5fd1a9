/*
 * Builds the login, logout and register URLs, validates login tickets, registers the application
 * as a service on the remote accounts server, and checks that connection. Two remote clients do
 * the work: one for login and ticket validation, one for accounts and service registration. Every
 * use of either client goes through checkConnectOptions, which reads URL, timeouts and service
 * credentials from the settings entity and pushes them into both clients only when they differ
 * from the last values applied. setSettings and init must both run before any URL, service or test
 * method, because the clients are created in init and configured from the entity. registerService
 * and deregisterService write the service id and secret back into the settings, and the next
 * client access picks them up.
 */
package jetbrains.youtrack.jetpass.login;

import com.intellij.hub.auth.oauth2.consumer.TokenLoadException;
import com.intellij.hub.auth.oauth2.consumer.UnexpectedTokenResponseCodeException;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.UniformInterfaceException;

import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

import jetbrains.charisma.authentication.IAuthenticationManager;
import jetbrains.charisma.service.UserService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.jetpass.client.accounts.AccountsClient;
import jetbrains.jetpass.client.accounts.Partial;
import jetbrains.jetpass.client.accounts.ServiceCredentialsValidationResult;
import jetbrains.jetpass.client.accounts.UserClient;
import jetbrains.jetpass.client.auth.cas.AuthClient;
import jetbrains.jetpass.rest.dto.ServiceJSON;
import jetbrains.jetpass.rest.dto.UserGroupJSON;
import jetbrains.jetpass.rest.dto.UserJSON;
import jetbrains.mps.webr.runtime.builderContext.BuilderThreadContext;
import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.jetpass.profile.JetpassUserDataImpl;
import jetbrains.youtrack.jetpass.settings.JetpassSettingsImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.CentralManager;
import webr.framework.controller.ControllerOperations;
import webr.framework.runtime.response.ResponseAction;
import webr.framework.url.UrlUtil;

public class AuthClientWrapper {

  protected static Log log = LogFactory.getLog(AuthClientWrapper.class);

  /**
   * Last values applied to both clients. Null until the first checkConnectOptions call, so that
   * first call always applies the settings.
   */
  private ConnectOptionsState connectOptionsState;
  private AccountsClient accountsClient;
  private AuthClient authClient;

  /**
   * Settings entity read on every client access for jetpassURL, serviceId, secret and the
   * timeouts, and written by the registration and test methods.
   */
  private Entity mySettings;

  /**
   * Creates fresh clients with no configuration; base URL, timeouts and credentials are set later
   * by checkConnectOptions.
   */
  public void init() {
    accountsClient = new AccountsClient();
    authClient = new AuthClient();
  }

  /**
   * The callback URL from getServiceURL is the service the login returns to; renew, gateway and
   * message are passed through unchanged.
   */
  public String getLoginURL(boolean renew, boolean gateway, String message) {
    return getAuthClient().getLoginUrl(getServiceURL(), renew, gateway, message).toString();
  }

  /**
   * The same callback URL is given both as the service and as the target to return to after
   * logout.
   */
  public String getLogoutURL() {
    return getAuthClient().getLogoutUrl(getServiceURL(), getServiceURL()).toString();
  }

  public String getRegisterURL() {
    return getAuthClient().getRegisterUrl(getServiceURL()).toString();
  }

  /**
   * Two remote calls: the ticket is checked against the same callback URL that getLoginURL sends,
   * which yields a user id, and then the full user is fetched with no field selection.
   */
  public UserJSON validate(String ticket) {
    final AuthClient client = getAuthClient();
    final String userId = client.validate(getServiceURL(), ticket);
    return getAccountsClient().getUserClient().getUser(userId, null);
  }

  /**
   * Reuses a stored id and secret when present, so an existing registration is sent along instead
   * of a blank one.
   */
  public void registerService() {
    ServiceJSON youtrackService = new ServiceJSON();
    if (isNotEmpty(PrimitiveAssociationSemantics.get(getSettings(), "serviceId", String.class, null))) {
      youtrackService.setId(PrimitiveAssociationSemantics.get(getSettings(), "serviceId", String.class, null));
    }
    if (isNotEmpty(PrimitiveAssociationSemantics.get(getSettings(), "secret", String.class, null))) {
      youtrackService.setSecret(PrimitiveAssociationSemantics.get(getSettings(), "secret", String.class, null));
    }
    youtrackService.setName(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName());
    youtrackService.setApplicationName(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName());
    youtrackService.setVersion(((CentralManager) ServiceLocator.getBean("centralManager")).getAppicationVersion());
    youtrackService.setVendor("JetBrains");
    youtrackService.setHomeUrl(UrlUtil.getGlobalBaseUrl());
    // Cleared before the remote call, so if createService throws the settings are left without id
    // and secret. Credentials already set on the accounts client stay there, because
    // checkConnectOptions skips empty values.
    PrimitiveAssociationSemantics.set(getSettings(), "serviceId", null, String.class);
    PrimitiveAssociationSemantics.set(getSettings(), "secret", null, String.class);
    AccountsClient accountsClient = getAccountsClient();
    // The reply is limited to the id, secret and verified fields, and the id and secret from it
    // replace the local values.
    youtrackService = accountsClient.getServiceClient().createService(youtrackService, Partial.service(Partial.Service.ID, Partial.Service.SECRET, Partial.Service.VERIFIED));
    // Storing the new pair changes the snapshot, so the next client access passes these
    // credentials to the accounts client.
    PrimitiveAssociationSemantics.set(getSettings(), "serviceId", youtrackService.getId(), String.class);
    PrimitiveAssociationSemantics.set(getSettings(), "secret", youtrackService.getSecret(), String.class);
  }

  /**
   * Does nothing when no service id is stored. If deleteService throws, the local id and secret
   * are kept.
   */
  public void deregisterService() {
    if (isEmpty(PrimitiveAssociationSemantics.get(getSettings(), "serviceId", String.class, null))) {
      return;
    }
    getAccountsClient().getServiceClient().deleteService(PrimitiveAssociationSemantics.get(getSettings(), "serviceId", String.class, null));
    PrimitiveAssociationSemantics.set(getSettings(), "serviceId", null, String.class);
    PrimitiveAssociationSemantics.set(getSettings(), "secret", null, String.class);
  }

  /**
   * With no stored service id, null is passed as the id.
   */
  public String getVerificationURL(final String wikiMessage) {
    return getAccountsClient().getServiceURL(PrimitiveAssociationSemantics.get(getSettings(), "serviceId", String.class, null), wikiMessage);
  }

  /**
   * Any exception is logged as a warning and turned into a null result, so callers must handle
   * null.
   */
  public String getUserProfileURL(final String userId) {
    String userProfileURL = null;
    try {
      userProfileURL = getAccountsClient().getUserProfileURL(userId);
    } catch (Exception e) {
      if (log.isWarnEnabled()) {
        log.warn("Can't connect to JetPass to get user profile URL", e);
      }
    }
    return userProfileURL;
  }

  public String getUserGroupURL(final String groupId) {
    return getAccountsClient().getGroupURL(groupId);
  }

  public UserGroupJSON getUserGroup(final String id, final Partial<Partial.UserGroup> partial) {
    return getAccountsClient().getUserGroupClient().getUserGroup(id, partial);
  }

  /**
   * Calls checkConnectOptions first, so settings edits take effect on the next call without
   * recreating the client.
   */
  private AuthClient getAuthClient() {
    checkConnectOptions();
    return authClient;
  }

  public AccountsClient getAccountsClient() {
    checkConnectOptions();
    return accountsClient;
  }

  /**
   * The timeouts are multiplied by 1000 before they reach the clients; a stored 30 becomes 30000.
   * The snapshot is built and compared outside the lock, so two threads that both see a change may
   * each apply it in turn with the same values.
   */
  private void checkConnectOptions() {
    final ConnectOptionsState newState = new ConnectOptionsState(
        PrimitiveAssociationSemantics.get(getSettings(), "jetpassURL", String.class, null),
        (((JetpassSettingsImpl) DnqUtils.getPersistentClassInstance(getSettings(), "JetpassSettings")).getConnectTimeout(getSettings())) * 1000,
        (((JetpassSettingsImpl) DnqUtils.getPersistentClassInstance(getSettings(), "JetpassSettings")).getReadTimeout(getSettings())) * 1000,
        PrimitiveAssociationSemantics.get(getSettings(), "serviceId", String.class, null),
        PrimitiveAssociationSemantics.get(getSettings(), "secret", String.class, null)
    );

    // equals compares all five fields, so a change to any one of them, credentials included,
    // reconfigures both clients.
    if (newState.equals(connectOptionsState)) return;

    synchronized (this) {
      // A null or empty URL leaves the client's previous base URL in place.
      if (isNotEmpty(newState.getUrl())) authClient.setBaseURL(newState.getUrl());
      authClient.setConnectTimeout(newState.getConnectTimeout());
      authClient.setReadTimeout(newState.getReadTimeout());

      accountsClient.setConnectTimeout(newState.getConnectTimeout());
      accountsClient.setReadTimeout(newState.getReadTimeout());
      if (isNotEmpty(newState.getUrl())) accountsClient.setBaseURL(newState.getUrl());

      // Credentials are set only when both are present; a half-filled or cleared pair leaves any
      // earlier credentials on the client.
      if (isNotEmpty(newState.getServiceId()) && isNotEmpty(newState.getServiceSecret())) {
        accountsClient.setServiceCredentials(newState.getServiceId(), newState.getServiceSecret());
      }

      // Recorded last, so the snapshot is stored only after both clients were updated.
      connectOptionsState = newState;
    }

  }

  /**
   * Building the dispatch URL needs a builder thread context, so one is opened here and closed in
   * finally even when building fails.
   */
  private String getServiceURL() {
    BuilderThreadContext.initNonLocalBuilderThreadContext();
    try {
      return UrlUtil.getDispatchActionUrl("JetpassAuthenticated", "");
    } finally {
      BuilderThreadContext.close();
    }
  }

  /**
   * A null message means success, so saving it also clears an earlier stored error.
   */
  public String testConnection(final boolean saveStatus) {
    final String message = testConnection();
    if (saveStatus) {
      PrimitiveAssociationSemantics.set(getSettings(), "connectionTestError", message, String.class);
    }
    return message;
  }

  /**
   * Checks run in order: URL present, URL syntax, service credentials, a read of users, a local
   * root link, then the remote root. The first failure returns its message, and null means every
   * check passed.
   */
  private String testConnection() {
    final String jetpassURL = PrimitiveAssociationSemantics.get(getSettings(), "jetpassURL", String.class, null);
    if (jetpassURL == null || jetpassURL.length() == 0) {
      return "Empty JetPass URL";
    }
    try {
      // Syntax only, no connection is made; a value without a scheme such as host:8080 fails here
      // because host is taken as an unknown protocol.
      new URL(jetpassURL);
    } catch (MalformedURLException e) {
      return "Malformed JetPass URL";
    }

    try {
      AccountsClient accountsClient = getAccountsClient();

      ServiceCredentialsValidationResult validationResult = accountsClient.checkServiceCredentials();
      // Registered is checked before the secret and the secret before verified, so only the first
      // failing condition is reported.
      if (!validationResult.getRegistered()) {
        return "YouTrack is not registered in JetPass";
      } else if (!validationResult.getSecretValid()) {
        return "YouTrack is registered in JetPass but with the different client secret";
      } else if (!validationResult.getVerified()) {
        return "YouTrack isn't verified in JetPass";
      }

      UserClient userClient = accountsClient.getUserClient();
      // The page is discarded; the call only proves the credentials allow reading users, and
      // failures land in the catch blocks below.
      userClient.getUserPage(UserClient.filter().top(1), null);

      // Null here means the local root user has no linked remote record.
      Entity rootUD = JetpassUserDataImpl.get(((UserService) ServiceLocator.getBean("userService")).getRoot());
      if (EntityOperations.equals(rootUD, null)) {
        return "YouTrack user 'root' is not exported to JetPass yet";
      }

      UserJSON remoteRoot = userClient.getUser(PrimitiveAssociationSemantics.get(rootUD, "jetpassId", String.class, null), null);
      if (remoteRoot == null) {
        return "JetPass user linked with YouTrack root can't be resolved";
      }
    } catch (UniformInterfaceException e) {
      if (e.getResponse().getStatus() == ClientResponse.Status.UNAUTHORIZED.getStatusCode()) {
        return "Unauthorized to access JetPass remote API. Please ensure YouTrack is registered in JetPass";
      } else if (e.getResponse().getStatus() == ClientResponse.Status.FORBIDDEN.getStatusCode()) {
        return "Access to JetPass remote API is forbidden. Please ensure YouTrack is verified in JetPass";
      } else if (e.getResponse().getStatus() == ClientResponse.Status.NOT_FOUND.getStatusCode()) {
        return "Wrong JetPass URL";
      } else if (e.getResponse().getStatus() == ClientResponse.Status.BAD_REQUEST.getStatusCode()) {
        return "Bad JetPass URL";
      } else {
        return e.getMessage();
      }
    } catch (UnexpectedTokenResponseCodeException e) {
      if (e.getResponseCode() == 401) {
        return "YouTrack isn't registered in JetPass";
      }
      return "Unauthorized to access JetPass remote API. Please ensure YouTrack is registered in JetPass";
    } catch (TokenLoadException e) {
      return "Can't get oauth token to access YouTrack";
    } catch (Exception e) {
      Throwable unwrappedException = unwrapException(e);
      if (unwrappedException instanceof UnknownHostException) {
        return "Unknown host in JetPass URL";
      } else if (unwrappedException instanceof ConnectException) {
        return "Can't connect to JetPass";
      } else if (unwrappedException instanceof SocketTimeoutException) {
        return "Connection to JetPass timed out";
      } else {
        return unwrappedException.getMessage();
      }
    }
    return null;
  }

  /**
   * Follows causes only while the current exception is a RuntimeException with a non-null cause
   * other than itself. RuntimeException(RuntimeException(UnknownHostException)) yields the
   * UnknownHostException, and the loop stops at the first checked exception.
   */
  private Throwable unwrapException(Throwable e) {
    while (e instanceof RuntimeException && e.getCause() != null && e.getCause() != e) {
      e = e.getCause();
    }
    return e;
  }

  /**
   * Builds a redirect to the login page with renew forced and the error as its message, returning
   * to the after-login URL.
   */
  public ResponseAction redirectToLoginWithError(final String error) {
    return ControllerOperations.getRedirectResponseAction(((IAuthenticationManager) ServiceLocator.getBean("authenticationManager")).getLogin().renew().withMessage(error).returnTo(((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).getAfterLoginUrl()).url());
  }

  public Entity getSettings() {
    return mySettings;
  }

  public void setSettings(Entity value) {
    mySettings = value;
  }

  /**
   * Null and the empty string count alike; whitespace counts as content.
   */
  public static boolean isNotEmpty(String str) {
    return str != null && str.length() > 0;
  }

  public static boolean isEmpty(String str) {
    return str == null || str.length() == 0;
  }
}
