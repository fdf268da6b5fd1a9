/*
 * Keeps guest data for each visitor: a user profile, a search request and an agile profile,
 * created for the given user and reused on later calls. Entries are keyed by HTTP session id; when
 * there is no request or session, they are keyed by an identity hash and given a fixed
 * one-interval lifetime. Each lookup may also schedule, at most once per interval, a background
 * transaction that removes expired entries from the map and deletes their entities.
 * getCurrentUserTimeZone is a separate helper that resolves a time zone from the current user or
 * from the application default.
 */
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.QuartzThreadExecutor;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.AgileUserProfileImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTimeZone;

import webr.framework.controller.BaseApplication;

public class UserAux {

  protected static Log log = LogFactory.getLog(UserAux.class);

  public static final long DEFAULT_CLEANUP_INTERVAL = 60000;

  /**
   * Holds the earliest time for the next cleanup pass; compareAndSet in getGuestData lets only one
   * caller per interval win and schedule that pass.
   */
  private AtomicLong nextCleanUp = new AtomicLong(System.currentTimeMillis() + DEFAULT_CLEANUP_INTERVAL);
  private Map<Permission, List<Entity>> guestPermissions;
  private final Map<String, GuestData> guestProfiles = new HashMap<String, GuestData>();

  public Entity getOrCreateGuestProfile(Entity currentUser) {
    final GuestData guestData = getGuestData(currentUser);
    return guestData.profile;
  }

  public Entity getOrCreateGuestSearchRequest(Entity currentUser) {
    final GuestData guestData = getGuestData(currentUser);
    return guestData.searchRequest;
  }

  public Entity getOrCreateGuestAgileProfile(Entity currentUser) {
    final GuestData guestData = getGuestData(currentUser);
    return guestData.agileUserProfile;
  }

  private GuestData getGuestData(Entity currentUser) {
    HttpServletRequest request = BaseApplication.getRequest();
    final HttpSession session = request == null ? null : request.getSession();

    final long now = System.currentTimeMillis();
    // Entries without a session expire one interval after they are created: one created at
    // now=1,000,000 expires after 1,060,000. Entries with a session keep -1 and follow the
    // session's own timeout instead.
    long timeToDie = session == null ? now + DEFAULT_CLEANUP_INTERVAL : -1;
    // Without a session, the key is the identity hash of the object that getPermissions returns,
    // not a session id.
    String key = session == null ? Integer.toString(System.identityHashCode(((UserImpl) DnqUtils.getPersistentClassInstance(currentUser, "User")).getPermissions(currentUser))) : session.getId();

    GuestData result;
    // The map lock covers only lookup and insertion; initialization runs under the entry's own
    // lock, so one slow init does not hold the map.
    synchronized (guestProfiles) {
      result = guestProfiles.get(key);
      if (result == null) {
        result = new GuestData(timeToDie, session);
        guestProfiles.put(key, result);
      }
    }
    synchronized (result) {
      // init runs on every call and recreates the entities whenever the profile is missing or has
      // been removed.
      result.init(currentUser);
    }

    long value = nextCleanUp.get();
    // A caller that sees an overdue time tries to move it forward by one interval; if another
    // thread already moved it, compareAndSet fails and nothing is scheduled.
    if (value < now && nextCleanUp.compareAndSet(value, now + DEFAULT_CLEANUP_INTERVAL)) {
      ((QuartzThreadExecutor) ServiceLocator.getBean("quartzThreadExecutor")).execute(new Runnable() {

        @Override
        public void run() {
          _Txn.run(new _FunctionTypes._void_P0_E0() {

            public void invoke() {
              final long now = System.currentTimeMillis();
              final List<GuestData> victims = new ArrayList<GuestData>(10);
              // Expired entries are unlinked while the map lock is held, but their entities are
              // deleted afterwards, outside the lock.
              synchronized (guestProfiles) {
                final Iterator<GuestData> itr = guestProfiles.values().iterator();
                while (itr.hasNext()) {
                  final GuestData victim = itr.next();
                  if (victim.isReadyToDie(now)) {
                    victims.add(victim);
                    itr.remove();
                  }
                }
              }
              for (GuestData victim : victims) {
                victim.kill();
              }
            }
          });
        }
      });
    }
    return result;
  }

  public static DateTimeZone getCurrentUserTimeZone() {
    if (!EntityOperations.equals(CurrentUserResidence.getResident(), null)) {
      return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident());
    } else {
      // When there is no current user, this converts the default time zone id stored on the
      // application metadata entity through java.util.TimeZone, which yields GMT for an
      // unrecognized id.
      return DateTimeZone.forTimeZone(TimeZone.getTimeZone(((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(((Entity) ServiceLocator.getBean("applicationMetaData")), "ApplicationMetaData")).getDefaultTimeZoneId(((Entity) ServiceLocator.getBean("applicationMetaData")))));
    }
  }

  private class GuestData {

    private Entity profile;
    private Entity searchRequest;
    private Entity agileUserProfile;
    private final long timeToDie;
    private final HttpSession session;

    public GuestData(long timeToDie, HttpSession session) {
      this.timeToDie = timeToDie;
      this.session = session;
    }

    private void init(Entity currentUser) {
      if (EntityOperations.equals(this.profile, null) || EntityOperations.isRemoved(this.profile)) {
        if (log.isTraceEnabled()) {
          log.trace("Init new guest data", new Throwable());
        }

        this.profile = UserProfileImpl.constructor();
        DirectedAssociationSemantics.setToOne(this.profile, "user", currentUser);
        this.searchRequest = SearchRequestImpl.constructor(currentUser, true);
        this.agileUserProfile = AgileUserProfileImpl.constructor(currentUser, true);
      }
    }

    private boolean isReadyToDie(long now) {
      if (session == null) {
        return timeToDie < now;
      }
      try {
        // A session counts as expired once last access plus max inactive seconds times 1000 has
        // passed: 500,000 + 30*1000 = 530,000, so it is expired at now 531,000.
        return session.getLastAccessedTime() + session.getMaxInactiveInterval() * 1000L < now;
      } catch (Exception e) {
        // Any failure in the accessors, such as on an invalidated session, counts as expired, so
        // the entry is dropped.
        return true;
      }
    }

    private void kill() {
      EntityOperations.remove(this.profile);
      EntityOperations.remove(this.searchRequest);
      EntityOperations.remove(this.agileUserProfile);
      if (session != null) {
        try {
          session.invalidate();
        } catch (Throwable e) {
        }
      }
    }
  }
}
