/*
 * Handles the return from the remote login. A blank "ticket" parameter logs in the guest user.
 * Otherwise the ticket is validated, the remote user is mapped to a local one, groups are synced
 * for a user who is not banned, and the user is logged in. The main work runs in one transaction.
 * Any exception that escapes it is logged, and a second transaction builds a redirect to the login
 * page with the error; each refusal path ends in such a redirect.
 */
package jetbrains.youtrack.jetpass.login;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.service.UserService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.jetpass.rest.dto.UserJSON;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.ControllerOperations;
import webr.framework.runtime.response.ResponseAction;

public class JetpassAuthenticated_DispatchAction extends ActionFactory {

  protected static Log log = LogFactory.getLog(JetpassAuthenticated_DispatchAction.class);

  public JetpassAuthenticated_DispatchAction() {
    super("JetpassAuthenticated");
  }

  @Override
  public ActionController createAction(String idParameter, String windowId) {
    // The action takes no id: the Action constructor sets it to null whatever idParameter holds.
    return new Action(windowId, this, idParameter);
  }

  private static class Action extends ActionController {
    public Action(String windowId, ActionFactory actionFactory, String idParameter) {
      super("dispatchAction", windowId, actionFactory);
      setIdParameter(null);
    }

    @Override
    protected String[] getActionParameterNames() {
      // Only "ticket" is read from the request.
      return new String[]{"ticket"};
    }

    @Override
    protected ResponseAction doEnterAction() {
      final AuthClientWrapper authClient = ((AuthClientWrapper) ServiceLocator.getBean("jetpassAuthClient"));
      try {
        return _Txn.<ResponseAction>eval(new _FunctionTypes._return_P0_E0<ResponseAction>() {
          @Override
          public ResponseAction invoke() {
            // Null, empty or whitespace-only tickets take the guest path.
            if (StringUtils.isBlank((String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) getActionParameters().get("ticket"), String.class.getName()))) {
              final Entity guest = ((UserService) ServiceLocator.getBean("userService")).getGuest();
              // With no guest user, guest access counts as disabled.
              if (EntityOperations.equals(guest, null)) {
                return authClient.redirectToLoginWithError("Guest access to YouTrack is disabled");
              }
              ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).login(guest, false);
              return ControllerOperations.getRedirectResponseAction(((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).getAfterLoginUrl());
            }
            // The ticket is validated with the server before the enabled flag is read, so a remote
            // call happens even when the feature is off. A null enabled flag fails when unboxed,
            // and the catch below handles it.
            final UserJSON externalUser = authClient.validate((String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) getActionParameters().get("ticket"), String.class.getName()));
            if (!((Boolean) PrimitiveAssociationSemantics.get(((Entity) ServiceLocator.getBean("jetpassSettings")), "enabled", Boolean.class, null)).booleanValue())
              return authClient.redirectToLoginWithError("CAS Authentication (JetPass) is disabled");
            final JetpassSyncUtil syncUtil = new JetpassSyncUtil(authClient);

            Entity user;
            try {
              user = syncUtil.resolveUser(externalUser);
            } catch (LicenseLimitationExceededException e) {
              return authClient.redirectToLoginWithError("You can't sign in due to YouTrack license limitations");
            }

            if (EntityOperations.equals(user, null)) {
              return authClient.redirectToLoginWithError("Can't sign JetPass user in YouTrack");
            }
            // Banned users skip group sync and login.
            if (!((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).isBanned(user)) {
              syncUtil.syncGroups(user, externalUser, true, true);
              ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).login(user, false);
              return ControllerOperations.getRedirectResponseAction(((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).getAfterLoginUrl());
            } else {
              return authClient.redirectToLoginWithError("User has been banned!");
            }
          }
        });
      } catch (final Exception e) {
        if (log.isErrorEnabled()) {
          log.error("CAS Authentication (JetPass) Failed", e);
        }
        // The error redirect is built in a transaction of its own, since the first one ended with
        // the exception.
        return _Txn.<ResponseAction>eval(new _FunctionTypes._return_P0_E0<ResponseAction>() {
          @Override
          public ResponseAction invoke() {
            return authClient.redirectToLoginWithError("CAS Authentication (JetPass) Failed: " + e.getMessage());
          }
        });
      }
    }
  }
}
