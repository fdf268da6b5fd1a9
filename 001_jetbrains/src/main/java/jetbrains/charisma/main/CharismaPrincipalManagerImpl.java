/*
 * Keeps the log4j MDC entry under USERNAME_KEY in step with the temporary server principal.
 * Setting a non-null principal writes its login. Unsetting either removes the entry or rewrites it
 * for the principal the superclass hands back. The principal is cast to Entity, and its login
 * attribute is read inside _Txn.run.
 */
package jetbrains.charisma.main;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.servlet.http.HttpServletRequest;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManagerImpl;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

import org.apache.log4j.MDC;

import webr.framework.controller.BaseApplication;

public class CharismaPrincipalManagerImpl extends PrincipalManagerImpl {
  public static final String USERNAME_KEY = "username";
  public static final String INTERNAL_LOGIN = "internal";

  @Override
  public void setTemporaryServerPrincipal(Object userPrincipal) {
    super.setTemporaryServerPrincipal(userPrincipal);
    // A null principal leaves any existing MDC entry as it was, so a stale name can remain until
    // the next unset.
    if (userPrincipal != null) putLoginToMDC(userPrincipal);
  }

  @Override
  public Object unsetTemporaryServerPrincipal() {
    // What the superclass returns decides the entry: null removes it, and anything else is written
    // as the current login.
    Object userPrincipal = super.unsetTemporaryServerPrincipal();
    if (userPrincipal == null) {
      MDC.remove(USERNAME_KEY);
    } else {
      putLoginToMDC(userPrincipal);
    }
    return userPrincipal;
  }

  // Stores "login@remoteAddr" of the principal in the logging context
  private static void putLoginToMDC(final Object userPrincipal) {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        Object login = PrimitiveAssociationSemantics.get((Entity) userPrincipal, "login", null);
        StringBuilder sb = new StringBuilder(20);
        // A principal without a login is logged as INTERNAL_LOGIN. With no current request the
        // address part is left out, so the entry is just "internal".
        if (login == null) {
          sb.append(INTERNAL_LOGIN);
        } else {
          sb.append(login);
        }
        HttpServletRequest request = BaseApplication.getRequest();
        if (request != null) sb.append('@').append(request.getRemoteAddr());
        MDC.put(USERNAME_KEY, sb.toString());
      }
    });
  }
}
