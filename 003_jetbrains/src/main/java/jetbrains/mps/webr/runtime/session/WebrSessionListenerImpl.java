/*
 * Keeps a registry of live HTTP sessions, keyed by session id, that the container fills and drains
 * through sessionCreated and sessionDestroyed. Every access to the map locks on the map itself.
 * Readers that iterate work on a snapshot list, so callbacks and counting run outside the lock and
 * never see the map change during a pass. On destruction, a session's window manager is torn down
 * and its server principal is cleared before the session leaves the map. getInstance finds the
 * shared instance through ServiceLocator.
 */
package jetbrains.mps.webr.runtime.session;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.requestProcessor.WindowManager;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.BaseApplication;

public class WebrSessionListenerImpl {
  /**
   * Guarded by its own monitor; keys are HttpSession ids, so a second session with the same id
   * replaces the first.
   */
  private final Map<String, HttpSession> sessions = MapSequence.fromMap(new HashMap<String, HttpSession>());
  private final boolean localScope;

  public WebrSessionListenerImpl() {
    this(false);
  }

  public WebrSessionListenerImpl(boolean localScope) {
    this.localScope = localScope;
  }

  public int getSessionsCount() {
    synchronized (this.sessions) {
      return MapSequence.fromMap(this.sessions).count();
    }
  }

  public HttpSession getSession(final String sessionId) {
    synchronized (this.sessions) {
      return MapSequence.fromMap(this.sessions).get(sessionId);
    }
  }

  /**
   * Sums action controllers over a snapshot of sessions, counting zero for a session without a
   * WindowManager; e.g. sessions holding 3 controllers and none give 3.
   */
  public int getWindowsCount() {
    final Wrappers._int res = new Wrappers._int(0);
    ListSequence.fromList(this.getCopiedSessions()).visitAll(new IVisitor<HttpSession>() {
      public void visit(HttpSession it) {
        WindowManager wm = WindowManager.getWindowManager(it);
        res.value += (wm == null ? 0 : wm.getActionControllersCount());
      }
    });
    return res.value;
  }

  public void forEach(final _FunctionTypes._void_P1_E0<? super HttpSession> f) {
    ListSequence.fromList(this.getCopiedSessions()).visitAll(new IVisitor<HttpSession>() {
      public void visit(HttpSession it) {
        f.invoke(it);
      }
    });
  }

  /**
   * Visits sessions in snapshot order and stops at the first session for which f returns false.
   */
  public void forEach(_FunctionTypes._return_P1_E0<? extends Boolean, ? super HttpSession> f) {
    for (HttpSession session : ListSequence.fromList(this.getCopiedSessions())) {
      if (!(f.invoke(session))) {
        break;
      }
    }
  }

  /**
   * Copies the values while holding the lock, so later changes to the map do not affect the
   * returned list.
   */
  public List<HttpSession> getCopiedSessions() {
    synchronized (this.sessions) {
      return Sequence.fromIterable(MapSequence.fromMap(this.sessions).values()).toListSequence();
    }
  }

  /**
   * Turns an IllegalStateException from the lookup into null, so callers must handle a null bean.
   */
  public Map<String, Serializable> getSessionBean(HttpSession session) {
    try {
      return BaseApplication.getSessionBean(session);
    } catch (IllegalStateException e) {
      return null;
    }
  }

  public void sessionDestroyed(HttpSession session, ServletContext context) {
    this.destroy(session);
  }

  /**
   * The session stays findable by id until after teardown, because removal comes last.
   */
  private void destroy(HttpSession session) {
    WindowManager wm = WindowManager.getWindowManager(session);
    if (wm != null) {
      wm.destroy();
    }
    this.unsetServerPrincipal(session);
    this.removeSession(session);
  }

  public void sessionCreated(HttpSession session, ServletContext context) {
    this.create(session);
  }

  private void create(HttpSession session) {
    // The servlet API reads this value in seconds, so an idle session expires after 160 seconds.
    session.setMaxInactiveInterval(160);
    synchronized (this.sessions) {
      MapSequence.fromMap(this.sessions).put(session.getId(), session);
    }
  }

  private void removeSession(HttpSession session) {
    if (session != null) {
      synchronized (this.sessions) {
        MapSequence.fromMap(this.sessions).removeKey(session.getId());
      }
    }
  }

  /**
   * Does nothing if the principalManager bean lookup throws or yields null, so destroy still
   * removes the session.
   */
  private void unsetServerPrincipal(final HttpSession session) {
    PrincipalManager pm = null;
    try {
      pm = (PrincipalManager) ServiceLocator.getBean("principalManager");
    } catch (Exception e) {
      return;
    }
    if (pm == null) {
      return;
    }
    pm.unsetServerPrincipal(session);
  }

  /**
   * Null once the program's beans are gone, e.g. for the sessions the container ends on its stop.
   */
  public static WebrSessionListenerImpl getInstance() {
    return (ServiceLocator.isInited() ? (WebrSessionListenerImpl) ServiceLocator.getBean("webrSessionListener") : null);
  }
}
