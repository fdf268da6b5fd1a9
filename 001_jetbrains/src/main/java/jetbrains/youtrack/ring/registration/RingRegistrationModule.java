/*
 * Connects a Ring auth client to the login, registration and authentication interfaces by passing
 * each request to the "ringAuthClient" bean. Each public URL and authentication method first
 * checks disabled(), which reads the client's settings. Each one returns null when the module is
 * disabled or, for the URL methods, when the client call throws, and the failure is logged. A
 * successful remote login yields a Ring user id, which RingUserSyncUtil resolves to a local
 * Entity.
 */
package jetbrains.youtrack.ring.registration;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.authentication.IAuthenticationModule;
import jetbrains.charisma.authentication.ILoginModule;
import jetbrains.charisma.authentication.IRegistrationModule;
import jetbrains.charisma.authentication.LoginContext;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.ring.login.AuthClientWrapper;
import jetbrains.youtrack.ring.login.LicenseLimitationExceededException;
import jetbrains.youtrack.ring.login.RingUserSyncUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RingRegistrationModule implements IAuthenticationModule, IRegistrationModule, ILoginModule {

  protected static Log log = LogFactory.getLog(RingRegistrationModule.class);

  public RingRegistrationModule() {
  }

  public String getRegistrationUrl() {
    if (disabled()) {
      return null;
    }
    // Client errors are logged and turned into null instead of being passed to the caller.
    try {
      return getClient().getRegistrationURL();
    } catch (Exception e) {
      if (log.isErrorEnabled()) {
        log.error("Can't get register URL", e);
      }
      return null;
    }
  }

  /**
   * Only renew, gateway and ordinaryLoginParams reach the client; requestedUrl and removeStore are
   * ignored.
   */
  public String getLoginUrl(String requestedUrl, Boolean removeStore, boolean renew, boolean gateway, String ordinaryLoginParams) {
    if (disabled()) {
      return null;
    }
    try {
      return getClient().getLoginURL(renew, gateway, ordinaryLoginParams);
    } catch (Exception e) {
      if (log.isErrorEnabled()) {
        log.error("Can't get login URL", e);
      }
      return null;
    }
  }

  public String getLogoutUrl(Boolean removeStore) {
    if (disabled()) {
      return null;
    }
    try {
      return getClient().getLogoutURL();
    } catch (Exception e) {
      if (log.isErrorEnabled()) {
        log.error("Can't get logout URL", e);
      }
      return null;
    }
  }

  /**
   * Disabled when the "enabled" flag is false or a non-empty connectionTestError is stored; for
   * example, enabled=true with an error of "" still counts as enabled.
   */
  private boolean disabled() {
    return !PrimitiveAssociationSemantics.get(getClient().getSettings(), "enabled", Boolean.class, null).booleanValue() || isNotEmpty_4n3fqy_a0a0a3(PrimitiveAssociationSemantics.get(getClient().getSettings(), "connectionTestError", String.class, null));
  }

  public int getPriority() {
    return 10;
  }

  public Entity authenticate(LoginContext context) {
    if (disabled()) {
      return null;
    }
    String remoteUserId = null;
    // Any Throwable from login, including Errors, is logged as a warning and treated as failed
    // authentication.
    try {
      remoteUserId = getClient().login(context);
    } catch (Throwable t) {
      if (log.isWarnEnabled()) {
        log.warn("Can't log in to Ring", t);
      }
      return null;
    }
    if (remoteUserId != null) {
      RingUserSyncUtil sync = new RingUserSyncUtil(getClient(), remoteUserId);
      try {
        return sync.resolveAndSync();
      } catch (LicenseLimitationExceededException ex) {
        // A license limit is rethrown unchecked, so unlike a login failure it reaches the caller
        // rather than yielding null.
        throw new RuntimeException(ex);
      }
    } else {
      return null;
    }
  }

  /**
   * The bean is looked up on every call, so a single method such as disabled() looks it up twice.
   */
  public AuthClientWrapper getClient() {
    return (AuthClientWrapper) ServiceLocator.getBean("ringAuthClient");
  }

  public static boolean isNotEmpty_4n3fqy_a0a0a3(String value) {
    return value != null && value.length() > 0;
  }
}
