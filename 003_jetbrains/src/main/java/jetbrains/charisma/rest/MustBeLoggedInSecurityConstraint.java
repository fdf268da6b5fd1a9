/*
 * Makes sure a user is signed in before a REST call goes on, and signs one in from the request's
 * login and password inputs when none is. The check runs in a transient session that is opened and
 * finished here only when the thread has none. Failures reach the caller as runtime exceptions.
 */
package jetbrains.charisma.rest;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import jetbrains.charisma.authentication.IAuthenticationManager;
import jetbrains.charisma.authentication.LoginContext;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.mps.webr.rpc.rest.runtime.ForbiddenException;
import jetbrains.mps.webr.rpc.rest.runtime.UnauthorizedException;
import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;

public class MustBeLoggedInSecurityConstraint {
  public static void check() {
    final boolean newTransientSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession transientSession = DnqUtils.beginTransientSession("check_0");
    try {
      // With a current user nothing else happens; credentials are read only when no user is set.
      if (EntityOperations.equals(CurrentUserResidence.getResident(), null)) {
        final String login = (String) ControllerOperations.getLabeledInputValue("login", String.class);
        final String password = (String) ControllerOperations.getLabeledInputValue("password", String.class);
        // If either input is absent, UnauthorizedException is thrown before any authentication is
        // tried.
        if (login == null || password == null) {
          throw new UnauthorizedException("You are not logged in.");
        }
        Entity u = ((IAuthenticationManager) ServiceLocator.getBean("authenticationManager")).authorize(new LoginContext(login, password));
        // A null result from authorize means the credentials were not accepted, which becomes
        // ForbiddenException rather than UnauthorizedException.
        if (EntityOperations.equals(u, null)) {
          throw new ForbiddenException("Incorrect login or password.");
        }
        ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).login(u, true);
      }
    } catch (Throwable t) {
      if (newTransientSession) {
        TransientStoreUtil.abort(t, transientSession);
      }
      if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      }
      throw new RuntimeException(t);
    } finally {
      if (newTransientSession) {
        TransientStoreUtil.commit(transientSession);
      }
    }
  }
}
