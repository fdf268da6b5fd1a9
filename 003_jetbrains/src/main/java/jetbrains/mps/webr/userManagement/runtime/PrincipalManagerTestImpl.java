/*
 * Keeps principals in plain instance fields rather than in the session, cookies or thread-locals,
 * so one instance serves every caller and thread alike. The server, client and temporary
 * principals each occupy a single slot. The temporary principal wins in getPrincipal while it is
 * non-null. Queries about other sessions, names, counts or raw values return fixed null, false or
 * zero.
 */
package jetbrains.mps.webr.userManagement.runtime;

import java.io.Serializable;
import java.util.Set;

import javax.servlet.http.HttpSession;

public class PrincipalManagerTestImpl implements PrincipalManager {
  private Object userPrincipal;
  private Object clientUserPrincipal;
  private Object temporaryServerPrincipal;

  public void setServerPrincipal(Object userPrincipal) {
    this.userPrincipal = userPrincipal;
  }

  public void unsetServerPrincipal() {
    this.userPrincipal = null;
  }

  /**
   * The session argument is ignored and nothing changes.
   */
  public void unsetServerPrincipal(HttpSession session) {

  }

  public String getClientPrincipalName() {
    return null;
  }

  public String getClientPrincipalValue() {
    return null;
  }

  public boolean isLoggedIn() {
    // Follows only the server slot; a temporary principal does not count as logged in.
    return this.userPrincipal != null;
  }

  public boolean isLoggedIn(Serializable sessionId) {
    return false;
  }

  public int getLoggedInCount() {
    return 0;
  }

  public Object getPrincipal() {
    return (temporaryServerPrincipal != null) ? temporaryServerPrincipal : userPrincipal;
  }

  public Serializable getPrincipalRaw(HttpSession session) {
    return null;
  }

  public Set<Serializable> getLoggedInPrincipals() {
    return null;
  }


  public void setClientPrincipal(Object userPrincipal) {
    this.clientUserPrincipal = userPrincipal;
  }

  public Object getClientPrincipal() {
    return this.clientUserPrincipal;
  }

  public Object unsetTemporaryServerPrincipal() {
    // Only one temporary principal is kept, so none is left after unsetting.
    temporaryServerPrincipal = null;
    return null;
  }

  public void setTemporaryServerPrincipal(Object userPrincipal) {
    // Replaces any earlier temporary principal instead of stacking it.
    this.temporaryServerPrincipal = userPrincipal;
  }
}
