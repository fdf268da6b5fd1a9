/*
 * Authenticates each REST request before it reaches a resource by logging a user into the security
 * navigator. The user comes from an API key (header first, then query parameter), or else from the
 * Authorization header when Ring integration is enabled. If neither gives a user and nobody is
 * logged in, the guest is used. All lookups run in a transient session that this filter commits or
 * aborts only when it opened that session itself; OPTIONS requests pass through untouched.
 */
package jetbrains.charisma.main;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerRequestFilter;

import java.io.IOException;

import jetbrains.charisma.service.UserService;
import jetbrains.charisma.user.apiKey.ApiKeyImpl;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.rpc.rest.runtime.ForbiddenException;
import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.ring.login.AuthClientWrapper;
import jetbrains.youtrack.ring.settings.RingSettingsImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BaseApplication;

public class RESTLoginRequestFilter implements ContainerRequestFilter {

  private static String API_KEY_HEADER = "X-YouTrack-ApiKey";
  private static String API_KEY_PARAM = "apiKey";
  private static String AUTHORIZATION_HEADER = "Authorization";

  protected static Log log = LogFactory.getLog(RESTLoginRequestFilter.class);

  @Override
  public ContainerRequest filter(ContainerRequest req) {
    // The negated check makes the early return happen only for OPTIONS; a null method still goes
    // through authentication.
    if (req == null || !isNotEqualNullSafe(req.getMethod(), "OPTIONS")) {
      //skip options requests
      return req;
    }
    String apiKeyValue = getApiKey(req);
    Entity apiKey = null;
    // Taken before beginTransientSession, so an enclosing session that already existed is left for
    // its owner to finish.
    boolean ownTransientSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession();
    // Stays true unless the body reaches its end, so any exception, ForbiddenException included,
    // aborts an owned session.
    boolean txnFailed = true;
    try {
      Entity user = null;
      if (apiKeyValue != null) {
        apiKey = ApiKeyImpl.find(apiKeyValue);
        // A key that was supplied but matches nothing is rejected outright rather than falling
        // back to guest.
        if (EntityOperations.equals(apiKey, null)) {
          throw new ForbiddenException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RESTLoginRequestFilter.Unknown_api_key"));
        } else {
          user = AssociationSemantics.<Entity>getToOne(apiKey, "owner");
        }
      } else {
        if (RingSettingsImpl.isIntegrationEnabled()) {
          user = ((AuthClientWrapper) ServiceLocator.getBean("ringAuthClient")).getUserByAuthHeader(req.getHeaderValue(AUTHORIZATION_HEADER));
        }
      }
      // Guest is chosen only when no user was found and no one is already resident, so an existing
      // resident is kept.
      if (EntityOperations.equals(user, null) && EntityOperations.equals(CurrentUserResidence.getResident(), null)) {
        user = ((UserService) ServiceLocator.getBean("userService")).getGuest();
      }
      if (!EntityOperations.equals(user, null)) {
        ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).login(user, false);
      } else {
        // Reached with a null user, either because someone is already resident or because getGuest
        // returned null. The redirect below runs only in the second case, with integration
        // enabled, on GET paths containing agile or reports.
        if (isEqualNullSafe(req.getMethod(), "GET")) {
          String path = req.getPath();
          if (path.contains("agile") || path.contains("reports")) {
            _Txn.run(new _FunctionTypes._void_P0_E0() {
              public void invoke() {
                if (RingSettingsImpl.isIntegrationEnabled() && EntityOperations.equals(CurrentUserResidence.getResident(), null)) {
                  try {
                    ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).getRedirectToLoginAction().doAction(BaseApplication.getResponse());
                  } catch (IOException e) {
                    if (log.isErrorEnabled()) {
                      log.error("Exceptin while ", e);
                    }
                  }
                }
              }
            });
          }
        }
      }
      txnFailed = false;
    } finally {
      if (ownTransientSession && session.isOpened()) {
        if (txnFailed) {
          session.abort();
        } else {
          session.commit();
        }
      }
    }
    return req;
  }

  /**
   * The header wins over the query parameter; getFirst takes the first apiKey value when several
   * are sent, and null means neither is present.
   */
  private String getApiKey(ContainerRequest req) {
    String apiKey = req.getHeaderValue(RESTLoginRequestFilter.API_KEY_HEADER);
    if (apiKey == null) {
      apiKey = (String) req.getQueryParameters().getFirst(RESTLoginRequestFilter.API_KEY_PARAM);
    }
    return apiKey;
  }

  /**
   * Two nulls count as equal, so this returns false for them; null against a non-null value
   * returns true.
   */
  private static boolean isNotEqualNullSafe(Object o1, Object o2) {
    return o1 != null ? !o1.equals(o2) : o1 != o2;
  }

  private static boolean isEqualNullSafe(Object o1, Object o2) {
    return o1 != null ? o1.equals(o2) : o1 == o2;
  }

}
