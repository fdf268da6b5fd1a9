/*
 * Keeps a map from id to every HTTP session the servlet container reports, and offers counts,
 * lookups and iteration over it; each access locks on the map itself. When a session is destroyed,
 * its window manager is destroyed, its server principal is cleared unless another tracked session
 * belongs to the same user, and only then is it removed from the map. The constructor registers
 * the single instance in a static field read by getInstance.
 */
package jetbrains.mps.webr.runtime.session;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.requestProcessor.WindowManager;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BaseApplication;

public class WebrSessionListener implements HttpSessionListener {
  private static WebrSessionListener instance;

  protected static Log log = LogFactory.getLog(WebrSessionListener.class);

  private Map<String, HttpSession> sessions = MapSequence.fromMap(new HashMap<String, HttpSession>());

  /**
   * A second construction logs an error and throws IllegalStateException, leaving the first
   * instance registered.
   */
  public WebrSessionListener() {
    if (instance != null) {
      String m = "Attempt to create more then one instance of " + getClass().getName() + " per web application.";
      if (log.isErrorEnabled()) {
        log.error(m);
      }
      throw new IllegalStateException(m);
    }
    instance = this;
  }

  public int getSessionsCount() {
    synchronized (sessions) {
      return MapSequence.fromMap(sessions).count();
    }
  }

  public HttpSession getSession(String sessionId) {
    synchronized (sessions) {
      return MapSequence.fromMap(sessions).get(sessionId);
    }
  }

  /**
   * Sums over a snapshot, so WindowManager is consulted without holding the map lock; a session
   * without a window manager adds zero.
   */
  public int getWindowsCount() {
    final Wrappers._int res = new Wrappers._int(0);
    ListSequence.fromList(getCopiedSessions()).visitAll(new IVisitor<HttpSession>() {
      public void visit(HttpSession it) {
        WindowManager wm = WindowManager.getWindowManager(it);
        res.value += (wm == null ? 0 : wm.getActionControllersCount());
      }
    });
    return res.value;
  }

  public void forEach(final _FunctionTypes._void_P1_E0<? super HttpSession> f) {
    ListSequence.fromList(getCopiedSessions()).visitAll(new IVisitor<HttpSession>() {
      public void visit(HttpSession it) {
        f.invoke(it);
      }
    });
  }

  /**
   * Unlike the other forEach, this walks the live map under its lock and stops at the first
   * session for which the function returns false; session creation and removal wait meanwhile.
   */
  public void forEach(_FunctionTypes._return_P1_E0<? extends Boolean, ? super HttpSession> f) {
    synchronized (sessions) {
      for (HttpSession s : MapSequence.fromMap(sessions).values()) {
        if (!(f.invoke(s))) {
          break;
        }
      }
    }
  }

  /**
   * A new list taken under the lock; later creations and removals do not change it.
   */
  public List<HttpSession> getCopiedSessions() {
    synchronized (sessions) {
      return Sequence.fromIterable(((Iterable<HttpSession>)MapSequence.fromMap(sessions).values())).toListSequence();
    }
  }

  /**
   * An IllegalStateException from BaseApplication.getSessionBean is returned as null instead of
   * propagating.
   */
  public Map<String, Serializable> getSessionBean(HttpSession session) {
    try {
      return BaseApplication.getSessionBean(session);
    } catch (IllegalStateException e) {
      return null;
    }
  }

  /**
   * The principal is cleared while the session is still in the map, which is why
   * unsetServerPrincipal skips it by reference; removeSession ignores a null session.
   */
  public void sessionDestroyed(HttpSessionEvent e) {
    HttpSession session = e.getSession();
    if (session != null) {
      WindowManager wm = WindowManager.getWindowManager(session);
      if (wm != null) {
        wm.destroy();
      }
      unsetServerPrincipal(session);
    }
    removeSession(session);
  }

  public void sessionCreated(HttpSessionEvent e) {
    HttpSession session = e.getSession();
    if (session != null) {
      // Expiry after 160 seconds without a request, as setMaxInactiveInterval takes seconds.
      session.setMaxInactiveInterval(160);
      synchronized (sessions) {
        MapSequence.fromMap(sessions).put(session.getId(), session);
      }
    }
  }

  private void removeSession(HttpSession session) {
    if (session != null) {
      synchronized (sessions) {
        MapSequence.fromMap(sessions).removeKey(session.getId());
      }
    }
  }

  /**
   * Any exception is logged as a warning and swallowed, so session teardown continues.
   */
  private void unsetServerPrincipal(HttpSession session) {
    try {
      PrincipalManager pm = ((PrincipalManager)ServiceLocator.getBean("principalManager"));
      if (pm == null) {
        return;
      }
      final Serializable userId = pm.getPrincipalRaw(session);
      if (userId == null) {
        return;
      }
      final Wrappers._boolean found = new Wrappers._boolean(false);
      // the principal stays set while another session still belongs to the same user
      this.forEach(new _FunctionTypes._return_P1_E0<Boolean, HttpSession>() {
        public Boolean invoke(HttpSession _session) {
          // Returning false at the first other session with an equal principal ends the scan.
          if (session != _session && userId.equals(pm.getPrincipalRaw(_session))) {
            found.value = true;
            return false;
          }
          return true;
        }
      });
      if (!(found.value)) {
        pm.unsetServerPrincipal(session);
      }
    } catch (Exception e) {
      if (log.isWarnEnabled()) {
        log.warn("unsetServerPrincipal", e);
      }
    }
  }

  public static WebrSessionListener getInstance() {
    return instance;
  }
}
