package jetbrains.mps.webr.userManagement.runtime;

import java.io.Serializable;
import java.util.Set;

import javax.servlet.http.HttpSession;

/**
 * Tracks the current principal in the session, in a client cookie, and in per-thread temporary
 * overrides.
 */
public interface PrincipalManager {
  String getClientPrincipalName();
  String getClientPrincipalValue();

  void setServerPrincipal(Object serverPrincipal);

  /**
   * A temporary principal takes precedence over the session one for the current thread until it is
   * unset. Unsetting returns the temporary principal in force again (null when none is left).
   */
  void setTemporaryServerPrincipal(Object serverPrincipal);
  Object unsetTemporaryServerPrincipal();

  void unsetServerPrincipal();
  void unsetServerPrincipal(HttpSession session);
  void setClientPrincipal(Object clientPrincipal);

  boolean isLoggedIn();
  boolean isLoggedIn(Serializable sessionId);
  int getLoggedInCount();

  Object getClientPrincipal();

  Object getPrincipal();
  Serializable getPrincipalRaw(HttpSession session);
  Set<Serializable> getLoggedInPrincipals();
}
