/*
 * Handles the return from Ring OAuth2 login, which arrives with the "code" and "state" parameters,
 * and answers every outcome with a redirect. The state value is the requested destination, and
 * only a local form of it is used. Inside one DNQ transaction a request without a code signs in
 * the guest; otherwise the code is exchanged for a token, the Ring user is resolved and synced to
 * a local User entity, and that user is signed in unless banned. Token errors and any other
 * exception become responses through AuthClientWrapper.handleOauthException, each built in its own
 * _Txn.eval call.
 */
package jetbrains.youtrack.ring.login;

import com.intellij.hub.auth.oauth2.consumer.OAuth2TokenLoadException;
import com.intellij.hub.auth.oauth2.error.OAuthTokenErrorCode;
import com.intellij.hub.auth.oauth2.token.AccessToken;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.authentication.IAuthenticationManager;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.service.UserService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.ring.sync.RingUserSync;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.ControllerOperations;
import webr.framework.runtime.response.ResponseAction;
import webr.framework.url.UrlUtil;

public class RingAuthenticated_DispatchAction extends ActionFactory {

  protected static Log log = LogFactory.getLog(RingAuthenticated_DispatchAction.class);

  public RingAuthenticated_DispatchAction() {
    super("RingAuthenticated");
  }

  /**
   * windowId reaches the controller, but the id parameter is dropped by the Action constructor.
   */
  public ActionController createAction(String idParameter, final String windowId) {
    return new RingAuthenticated_DispatchAction.Action(windowId, this, idParameter);
  }

  private static class Action extends ActionController {

    public Action(String windowId, ActionFactory actionFactory, String idParameter) {
      super("dispatchAction", windowId, actionFactory);
      // The action always runs with no id parameter, whatever createAction received.
      this.setIdParameter(null);
    }

    /**
     * These names are the keys that getActionParameters() exposes to doEnterAction.
     */
    protected String[] getActionParameterNames() {
      return new String[]{"code", "state"};
    }

    protected ResponseAction doEnterAction() {
      final AuthClientWrapper authClient = ((AuthClientWrapper) (ServiceLocator.getBean("ringAuthClient")));
      // A missing state (null after conversion) falls back to the after-login URL; any other
      // state, even an empty one, is kept as the requested destination.
      final String requestedUrl = nullSafeEquals(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) getActionParameters().get("state"), String.class.getName()), null) ? ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).getAfterLoginUrl() : (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) getActionParameters().get("state"), String.class.getName());
      // A requested URL that fails isLocalUrl is replaced by the after-login URL, so a state
      // naming another host never becomes the redirect target.
      final String targetUrl = isLocalUrl(requestedUrl) ? requestedUrl : ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).getAfterLoginUrl();


      try {
        return (ResponseAction) _Txn.eval(new _FunctionTypes._return_P0_E0<ResponseAction>() {
          @Override
          public ResponseAction invoke() {
            // StringUtils.isBlank treats null, "" and whitespace alike, so any of them selects
            // guest sign-in instead of a token exchange.
            if (StringUtils.isBlank((String) (((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) getActionParameters().get("code"), String.class.getName())))) {
              Entity guest = ((UserService) ServiceLocator.getBean("userService")).getGuest();
              // No guest entity means guest access is off, and the user is sent back to login with
              // that message.
              if (EntityOperations.equals(guest, null)) {
                return ((IAuthenticationManager) ServiceLocator.getBean("authenticationManager")).redirectToLoginWithError((String) (((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) getActionParameters().get("state"), String.class.getName())), "Guest access to YouTrack is disabled");
              }
              ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).login(guest, false);
              return ControllerOperations.getRedirectResponseAction(targetUrl);
            }
            // The enabled flag is checked only after the guest branch, so guest sign-in works even
            // while Ring login is disabled.
            if (!(Boolean) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("ringSettings"), "enabled", Boolean.class, null)) {
              return ((IAuthenticationManager) ServiceLocator.getBean("authenticationManager")).redirectToLoginWithError((String) (((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) getActionParameters().get("state"), String.class.getName())), "OAuth2 Authentication (Ring) is disabled");
            }
            // The raw state is passed to the exchange along with the code; an
            // OAuth2TokenLoadException thrown here is handled by the first catch below.
            AccessToken token = authClient.exchange((String) (((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) getActionParameters().get("code"), String.class.getName())), (String) (((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) getActionParameters().get("state"), String.class.getName())));
            RingUserSync syncUtil = new RingUserSync(authClient, token.getUser());
            Entity user = syncUtil.resolveAndSync();

            // Writes the changes that resolveAndSync made in the transient session before any of
            // the returns below.
            DnqUtils.getCurrentTransientSession().flush();

            if (EntityOperations.equals(user, null)) {
              return ((IAuthenticationManager) ServiceLocator.getBean("authenticationManager")).redirectToLoginWithError((String) (((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) getActionParameters().get("state"), String.class.getName())), "Can't sign Ring user in YouTrack");
            }
            // Only users that are not banned are logged in; a banned user goes back to login with
            // an error.
            if (!((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).isBanned(user)) {
              ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).login(user, false);
              // An empty target comes from an empty state, which isLocalUrl accepts, or from an
              // empty after-login URL, and leads to RootGo.
              if (targetUrl != null && targetUrl.length() != 0) {
                // A target pointing back at this RingAuthenticated action would start the callback
                // again, so it is replaced by RootGo; the match ignores case.
                if (targetUrl.toLowerCase().contains("ringauthenticated")) {
                  if (Action.log.isErrorEnabled()) {
                    Action.log.error("Back url tries to redirect to self!");
                  }
                  return ControllerOperations.getRedirectResponseAction(UrlUtil.getDispatchActionUrl("RootGo", "", new QueryParameter[0]));
                } else {
                  return ControllerOperations.getRedirectResponseAction(targetUrl);
                }
              } else {
                if (Action.log.isErrorEnabled()) {
                  Action.log.error("Back url redirect was empty - redirect to root go");
                }
                return ControllerOperations.getRedirectResponseAction(UrlUtil.getDispatchActionUrl("RootGo", "", new QueryParameter[0]));
              }
            } else {
              return ((IAuthenticationManager) ServiceLocator.getBean("authenticationManager")).redirectToLoginWithError((String) (((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) getActionParameters().get("state"), String.class.getName())), "User has been banned!");
            }
          }
        });
      } catch (OAuth2TokenLoadException oate) {
        // Exchange errors are mapped to a response in a transaction of their own.
        return (ResponseAction) _Txn.eval(new _FunctionTypes._return_P0_E0<ResponseAction>() {
          @Override
          public ResponseAction invoke() {
            String oAuth2Error = oate.getError();
            if (nullSafeEquals(oAuth2Error, OAuthTokenErrorCode.INVALID_GRANT.getASCIICode()) && !EntityOperations.equals(CurrentUserResidence.getResident(), null)) {
              // an already signed-in user re-sending a used code is sent on to the target
              return ControllerOperations.getRedirectResponseAction(targetUrl);
            }
            // Every other token error, and INVALID_GRANT without a signed-in user, is converted by
            // handleOauthException using the raw state.
            return AuthClientWrapper.handleOauthException((String) (((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) getActionParameters().get("state"), String.class.getName())), oate);
          }
        });
      } catch (final Exception e) {
        return (ResponseAction) _Txn.eval(new _FunctionTypes._return_P0_E0<ResponseAction>() {
          @Override
          public ResponseAction invoke() {
            return AuthClientWrapper.handleOauthException((String) (((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) getActionParameters().get("state"), String.class.getName())), e);
          }
        });
      }
    }

    /**
     * Two nulls are equal; null against a non-null value is false. For example (null, null) gives
     * true and (null, "x") gives false.
     */
    private static boolean nullSafeEquals(Object o1, Object o2) {
      return o1 != null ? o1.equals(o2) : o1 == o2;
    }

    /**
     * Accepts only URLs that stay on this server: a path with no scheme and no authority, or an
     * absolute URL under the default base URL.
     */
    private static boolean isLocalUrl(String url) {
      // A value starting with "//" is scheme-relative and names a host, and any backslash is
      // rejected outright, before any parsing.
      if (url == null || url.startsWith("//") || url.indexOf('\\') >= 0) {
        return false;
      }
      // An absolute address of this server itself is kept as well.
      String base = BaseApplication.getDefaultBaseURL().toString();
      // With base B, both "B/issues" and "B?q=1" pass here, while "Bx" falls through to the URI
      // check and fails there because it has a scheme.
      if (url.equals(base) || url.startsWith(base + "/") || url.startsWith(base + "?")) {
        return true;
      }
      try {
        URI uri = new URI(url);
        // For example, "/issues?q=1" has no scheme and no authority and passes, while anything
        // with a scheme, such as "https:" or "mailto:", fails.
        return uri.getScheme() == null && uri.getAuthority() == null;
      } catch (URISyntaxException e) {
        // Text that java.net.URI cannot parse is never treated as local.
        return false;
      }
    }
  }
}
