/*
 * Reports on signed-in users by reading the principal id that `PrincipalManager` keeps in each
 * HTTP session and loading the matching `User` entity from the thread's store session. It tracks
 * the peak online count together with when that peak was reached. It can invalidate every session
 * of a user, either directly or through a `Job` built on this single-thread job processor. It can
 * also copy the cached permission map from another session of the same user. Session walks go
 * through `WebrSessionListenerImpl`.
 */
package jetbrains.charisma.main;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;

import jetbrains.charisma.persistence.security.Permission;
import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.webr.runtime.session.WebrSessionListenerImpl;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.BeanContainerAwareSingleThreadDelegatingJobProcessor;

public class SessionManager extends BeanContainerAwareSingleThreadDelegatingJobProcessor {

  protected static Log log = LogFactory.getLog(SessionManager.class);

  /**
   * Holds the peak online user count and the epoch millis when it was reached. It starts at 0 with
   * the construction time. The tuple is replaced rather than changed, and only `getUsersCount`
   * updates it.
   */
  private Tuples._2<Integer, Long> maxOnlineUsersEver = MultiTuple.<Integer,Long>from(0, System.currentTimeMillis());

  public SessionManager() {
    super(SessionManager.class.getName());
  }

  /**
   * Returns null when the session has no principal. It also returns null when loading or casting
   * the entity throws; that failure is logged as a warning.
   */
  public Entity getSessionUser(HttpSession session) {
    EntityId entityId = getUserId(session);
    if(entityId == null) {
      return null;
    }
    try {
      return DnqUtils.cast(((TransientEntityStore)jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("transientEntityStore")).getThreadSession().getEntity(entityId), "User");
    } catch (Exception e) {
      if(log.isWarnEnabled()) {
        log.warn("Exception while getting user from id in SessionManager", e);
      }
    }
    return null;
  }

  /**
   * Null principals are dropped. Each remaining principal is cast to `EntityId` and loaded as a
   * `User` from the thread's session.
   */
  public Iterable<Entity> getOnlineUsers() {
    return SetSequence.fromSet(((PrincipalManager)jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("principalManager")).getLoggedInPrincipals()).where(new IWhereFilter<Serializable>() {
      public boolean accept(Serializable it) {
        return it != null;
      }
    }).select(new ISelector<Serializable, Entity>() {
      public Entity select(Serializable it) {
        return DnqUtils.cast(((TransientEntityStore)jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("transientEntityStore")).getThreadSession().getEntity((EntityId)it), "User");
      }
    });
  }

  public boolean isOnline(final Entity user) {
    if(EntityOperations.equals(user, null)) {
      return false;
    }
    return ((PrincipalManager)jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("principalManager")).isLoggedIn(user.getId());
  }

  /**
   * Besides returning the current count, this raises the peak. For example, with a peak of 5, a
   * count of 7 sets the peak to 7 with the current time, while a count of 4 leaves it unchanged.
   */
  public int getUsersCount() {
    int c = ((PrincipalManager)jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("principalManager")).getLoggedInCount();
    synchronized(maxOnlineUsersEver) {
      if(c > maxOnlineUsersEver._0()) {
        maxOnlineUsersEver = MultiTuple.from(c, System.currentTimeMillis());
      }
    }
    return c;
  }

  public int getMaxUsersCountEver() {
    synchronized(maxOnlineUsersEver) {
      return maxOnlineUsersEver._0();
    }
  }

  public Long getMaxUsersCountEverDate() {
    synchronized(maxOnlineUsersEver) {
      return maxOnlineUsersEver._1();
    }
  }

  public int getSessionsCount() {
    return WebrSessionListenerImpl.getInstance().getSessionsCount();
  }

  public int getWindowsCount() {
    return WebrSessionListenerImpl.getInstance().getWindowsCount();
  }

  public void asyncInvalidateSession(final Entity user) {
    final SessionManager sessionManager = this;

    // The `Job` is built with this processor, and its body runs `invalidateSession` inside a
    // transaction. Nothing here waits for it to finish.
    new Job(sessionManager) {
      @Override
      protected void execute() throws Throwable {
        _Txn.run(new _FunctionTypes._void_P0_E0() {
            public void invoke() {
              sessionManager.invalidateSession(user);
            }
        });
      }
    };
  }

  /**
   * Works in two passes. Matching sessions are first collected during the listener walk, then
   * invalidated outside it. If the walk throws, the sessions already collected are still
   * invalidated. Each failed invalidation is logged and does not stop the rest.
   */
  public void invalidateSession(final Entity user) {
    final Set<HttpSession> toInvalidate = SetSequence.fromSet(new HashSet<HttpSession>());

    try {
      WebrSessionListenerImpl.getInstance().forEach(new _FunctionTypes._return_P1_E0<Boolean, HttpSession>() {
        public Boolean invoke(HttpSession session) {
          EntityId userId = getUserId(session);
          if (userId != null && userId.equals(user.getId())) {
            SetSequence.fromSet(toInvalidate).addElement(session);
          }
          // Returning true keeps the walk going over every session.
          return true;
        }
      });
    } catch (Exception e) {
      if (log.isWarnEnabled()) {
        log.warn("Exception while invalidating http sessions", e);
      }
    }
    SetSequence.fromSet(toInvalidate).visitAll(new IVisitor<HttpSession>() {
      public void visit(HttpSession session) {
        try {
          session.invalidate();
        } catch (Exception e) {
          if (log.isWarnEnabled()) {
            log.warn("Exception while invalidating http session [" + session + "]", e);
          }
        }
      }
    });
  }

  private EntityId getUserId(HttpSession s) {
    return (EntityId)((PrincipalManager)jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("principalManager")).getPrincipalRaw(s);
  }

  /**
   * Returns null when the session listener does not exist yet, when the user is null, when no
   * other session of the user is found, or when that session holds no map. The current request's
   * own session is skipped, so the map always comes from another session.
   */
  private Map<Permission, Set<Entity>> findPermissions(final Entity user) {
    if(WebrSessionListenerImpl.getInstance() == null) {
      return null;
    }

    if(EntityOperations.equals(user, null)) {
      return null;
    }

    // These values are held in `Wrappers` because the anonymous callback must read or set them.
    final Wrappers._T<String> currentSessionId = new Wrappers._T<String>(null);
    if(BaseApplication.isInsideRequestProcessing()) {
      HttpSession session = BaseApplication.getRequest().getSession(false);
      currentSessionId.value = session != null ? session.getId() : null;
    }

    final Wrappers._T<Map<Permission, Set<Entity>>> res = new Wrappers._T<Map<Permission, Set<Entity>>>(null);

    final EntityId givenUserId = user.getId();
    try {
      WebrSessionListenerImpl.getInstance().forEach(new _FunctionTypes._return_P1_E0<Boolean, HttpSession>() {
        public Boolean invoke(HttpSession session) {
          EntityId userId = getUserId(session);
          String sessionId = null;
          try {
            sessionId = session.getId();
            // With no current request session, the current id is null, so every session with a
            // non-null id counts as different.
            if(notEqual(sessionId, currentSessionId.value) && userId != null && userId.equals(givenUserId)) {
              Map<String, Serializable> sessionBean = getSessionBean(session);
              // The session bean map is read under its own lock. Returning false then stops the
              // walk at the first match.
              synchronized (sessionBean) {
                res.value = (Map<Permission, Set<Entity>>)sessionBean.get("currentUserPermissionToProjects");
              }
              return false;
            }
          } catch (Exception e) {
            if(log.isWarnEnabled()) {
              log.warn("Exception in SessionManager.findPermissions", e);
            }
          }
            return true;
          }
        });
    } catch (Exception e) {
      if(log.isWarnEnabled()) {
        log.warn("findPermissions", e);
      }
    }

    return res.value;
  }

  /**
   * Does nothing when the session listener has not been created yet.
   */
  public static void forEach(_FunctionTypes._void_P1_E0<? super HttpSession> f) {
    WebrSessionListenerImpl l = WebrSessionListenerImpl.getInstance();
    if(l == null) {
      return;
    }
    l.forEach(f);
  }

  private static Map<String,Serializable> getSessionBean(HttpSession session) {
    return WebrSessionListenerImpl.getInstance().getSessionBean(session);
  }

  /**
   * An inequality check that handles nulls: `(null, null)` gives false, while `("a", null)` and
   * `(null, "a")` give true.
   */
  private static boolean notEqual(Object first, Object second) {
    return first != null ? !first.equals(second) : first != second;
  }
}
