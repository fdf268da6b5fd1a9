/*
 * Gives the authentication system the JetPass registration, login and logout URLs. Each URL method
 * returns null when the jetpassSettings entity has JetPass disabled or records a non-empty
 * connectionTestError. Otherwise it asks the jetpassAuthClient bean, and any exception from that
 * call becomes a logged error and a null result.
 */
package jetbrains.youtrack.jetpass.registration;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.authentication.ILoginModule;
import jetbrains.charisma.authentication.IRegistrationModule;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.jetpass.login.AuthClientWrapper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JetpassRegistrationModule implements IRegistrationModule, ILoginModule {
  protected static Log log = LogFactory.getLog(JetpassRegistrationModule.class);

  public String getRegistrationUrl() {
    // A stored connection test error of any length above zero blocks the URL, while null or a
    // zero-length value lets it through.
    if (!(PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("jetpassSettings"), "enabled", Boolean.class, null)) || isNotEmptyForRegistration(PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("jetpassSettings"), "connectionTestError", String.class, null))) {
      return null;
    }
    try {
      // Failures from the auth client are logged and reported as null instead of being thrown to
      // the caller.
      return ((AuthClientWrapper) ServiceLocator.getBean("jetpassAuthClient")).getRegisterURL();
    } catch (Exception e) {
      if (log.isErrorEnabled()) {
        log.error("Can't get register URL", e);
      }
      return null;
    }
  }

  /**
   * Same gate and error handling as registration; renew, gateway and message are passed on to the
   * auth client.
   */
  public String getLoginUrl(String username, Boolean bookmarklet, boolean renew, boolean gateway, String message) {
    if (!(PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("jetpassSettings"), "enabled", Boolean.class, null)) || isNotEmptyForLogin(PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("jetpassSettings"), "connectionTestError", String.class, null))) {
      return null;
    }
    try {
      return ((AuthClientWrapper) ServiceLocator.getBean("jetpassAuthClient")).getLoginURL(renew, gateway, message);
    } catch (Exception e) {
      if (log.isErrorEnabled()) {
        log.error("Can't get login URL", e);
      }
      return null;
    }
  }

  /**
   * Logout URL under the same enabled and connection-error gate.
   */
  public String getLogoutUrl(Boolean bookmarklet) {
    if (!(PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("jetpassSettings"), "enabled", Boolean.class, null)) || isNotEmptyForLogout(PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("jetpassSettings"), "connectionTestError", String.class, null))) {
      return null;
    }
    try {
      return ((AuthClientWrapper) ServiceLocator.getBean("jetpassAuthClient")).getLogoutURL();
    } catch (Exception e) {
      if (log.isErrorEnabled()) {
        log.error("Can't get logout URL", e);
      }
      return null;
    }
  }

  public int getPriority() {
    // Returns the fixed priority 20 for this module in every case.
    return 20;
  }

  /**
   * Null or zero-length strings give false; for example, a connectionTestError of "timeout" gives
   * true and makes the URL method return null.
   */
  public static boolean isNotEmptyForRegistration(String value) {
    return value != null && value.length() > 0;
  }

  /**
   * Same check as isNotEmptyForRegistration, applied in getLoginUrl.
   */
  public static boolean isNotEmptyForLogin(String value) {
    return value != null && value.length() > 0;
  }

  /**
   * Same check again, applied in getLogoutUrl.
   */
  public static boolean isNotEmptyForLogout(String value) {
    return value != null && value.length() > 0;
  }
}
