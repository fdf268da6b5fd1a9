/*
 * Pulls every Hub user except root and guest, page by page, into a map keyed by user id, then
 * applies each one locally through RingUserSync inside a single transaction. execute wraps the
 * whole run in thread-level suppression of Ring notifications, rule processing and silent-event
 * marking, then refreshes Ring service URLs. The state field and two counters are written by the
 * running job and read by isRunning and getStatus to report progress. The run stops early whenever
 * needToStopSync reports an export in progress or a recorded connection test error.
 */
package jetbrains.youtrack.ring.sync;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jetbrains.charisma.event.EventMarker;
import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.jetpass.client.accounts.UserClient;
import jetbrains.jetpass.rest.dto.UserJSON;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.ring.login.AuthClientWrapper;
import jetbrains.youtrack.ring.settings.RingSettingsImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

class SyncUsersWithRingJob extends Job {
  /**
   * Number of users requested per Hub page; it is also the step added to the skip offset after
   * each page.
   */
  private static final int RING_PAGE_SIZE = 250;

  protected static Log log = LogFactory.getLog(SyncUsersWithRingJob.class);
  /**
   * Size of the id-keyed map so far, so a user returned on two pages is counted once.
   */
  private int ringUsersLoadedCount = 0;
  /**
   * Updated only every 500 users during syncUsers, so the status can lag behind by up to 499.
   */
  private int syncedUsersCount = 0;
  private SyncUsersWithRingJob.SyncState state = SyncUsersWithRingJob.SyncState.INACTIVE;

  public SyncUsersWithRingJob() {
  }

  protected void execute() throws Throwable {
    // Set before any work so isRunning reports true for the whole run, including the early-exit
    // check.
    this.state = SyncUsersWithRingJob.SyncState.LOADING;
    try {
      // Each of these three thread-level switches is undone in the finally block, so the worker
      // thread is restored even if loading or syncing throws.
      RingReplicatingEntityAdapter.suspendRingNotificationsForThread();
      (((RuleEngine) (ServiceLocator.getBean("ruleEngine")))).addIgnoreThread();
      (((EventMarker) (ServiceLocator.getBean("silentApplyEventMarker")))).add();
      // Loading and syncing come first; the Ring service refresh runs afterwards in its own
      // transaction.
      txExecute();
      _Txn.run(new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          ((RingUrlsService) ServiceLocator.getBean("ringUrlsService")).updateRingServices();
        }
      });
    } finally {
      RingReplicatingEntityAdapter.resumeRingNotificationsForThread();
      (((RuleEngine) (ServiceLocator.getBean("ruleEngine")))).removeIgnoreThread();
      (((EventMarker) (ServiceLocator.getBean("silentApplyEventMarker")))).remove();
      // Resetting state and counters here means that after any outcome, success, early stop or
      // exception, isRunning is false and getStatus reports no scheduled synchronization.
      this.state = SyncUsersWithRingJob.SyncState.INACTIVE;
      this.syncedUsersCount = 0;
      this.ringUsersLoadedCount = 0;
    }
  }


  boolean isRunning() {
    return this.state != SyncUsersWithRingJob.SyncState.INACTIVE;
  }

  String getStatus() {
    // The stop check takes priority over the phase, so a run that is being cut short reports
    // Terminating whatever its state.
    if (this.needToStopSync()) {
      return "Terminating";
    }

    SyncUsersWithRingJob.SyncState s = this.state;
    if (s == SyncUsersWithRingJob.SyncState.SYNCHRONIZATION) {
      return "Processing users. " + this.syncedUsersCount + " synced.";
    } else if (s == SyncUsersWithRingJob.SyncState.LOADING) {
      return "Loading users from hub. " + this.ringUsersLoadedCount + " loaded.";
    } else {
      return "No scheduled synchronization";
    }
  }


  /**
   * Loads all matching Hub users before any local change is made, then hands them to syncUsers; it
   * returns without syncing if a stop is requested or a page request fails.
   */
  private void txExecute() {
    if (this.needToStopSync()) {
      return;
    }

    int skip = 0;
    final AuthClientWrapper ringClient = ((AuthClientWrapper) (ServiceLocator.getBean("ringAuthClient")));
    final UserClient.Filter filter = UserClient.filter();
    filter.top(SyncUsersWithRingJob.RING_PAGE_SIZE);
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Excludes the root and guest accounts from every page request.
        filter.query("(not(name: root)) and (not(name: guest))");
      }
    });
    filter.skip(skip);
    final Wrappers._T<UserClient.Page> page = new Wrappers._T<UserClient.Page>();
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        page.value = ringClient.getAccountsClient().getUserClient().getUserPage(filter, RingUserSync.getSyncPartials());
      }
    });
    // Keying by Hub id makes a user seen on two pages overwrite rather than duplicate.
    Map<String, UserJSON> ringUsers = new HashMap<String, UserJSON>();
    if (log.isInfoEnabled()) {
      log.info("Loading ring users started at " + DateTimeOperations.print(DateTimeOperations.convert(System.currentTimeMillis(), DateTimeZone.getDefault()), DateTimeFormat.mediumDateTime(), Locale.ENGLISH));
    }
    // Paging ends on the first empty page. Example with 600 users: skips 0, 250 and 500 return
    // 250, 250 and 100 users, skip 750 returns none, and the map holds 600.
    while (page.value.getUsers().size() > 0) {
      // A failure while copying a page is only logged; the loop still goes on to request the next
      // page.
      try {
        for (UserJSON user : page.value.getUsers()) {
          ringUsers.put(user.getId(), user);
        }
        this.ringUsersLoadedCount = ringUsers.size();
      } catch (Throwable e) {
        if (log.isErrorEnabled()) {
          log.error("Problems during synchronizing users", e);
        }
      }
      try {
        // The stop condition is checked between pages, so a stop request takes effect after the
        // current page and before any local user is changed.
        if (!(this.needToStopSync())) {
          skip += RING_PAGE_SIZE;
          filter.skip(skip);
          _Txn.run(new _FunctionTypes._void_P0_E0() {
            public void invoke() {
              page.value = ringClient.getAccountsClient().getUserClient().getUserPage(filter, RingUserSync.getSyncPartials());
            }
          });
        } else {
          return;
        }

      } catch (Throwable e) {
        if (log.isErrorEnabled()) {
          log.error("Problems durin loading miodified users in youtrack (processed = " + (skip - RING_PAGE_SIZE) + ")", e);
        }
        // A failed page request abandons the whole run; the users loaded so far are not synced.
        return;
      }
    }
    // Switching state here moves getStatus from the loaded count to the synced count.
    this.state = SyncUsersWithRingJob.SyncState.SYNCHRONIZATION;
    if (log.isInfoEnabled()) {
      log.info("Loading ring users finised at " + DateTimeOperations.print(DateTimeOperations.convert(System.currentTimeMillis(), DateTimeZone.getDefault()), DateTimeFormat.mediumDateTime(), Locale.ENGLISH));
    }

    syncUsers(ringUsers.values(), ringClient);
  }

  /**
   * Syncs every given Hub user in one transaction, flushing the session every 500 users. Example
   * with 1200 users: flushes happen at 500 and 1000, syncedUsersCount ends at 1000, and the final
   * log line reports 1200.
   */
  void syncUsers(Collection<UserJSON> ringUsers, AuthClientWrapper ringClient) {
    Wrappers._int count = new Wrappers._int(0);
    final Collection<UserJSON> ringUsers_f = ringUsers;
    final AuthClientWrapper ringClient_f = ringClient;
    final int total = ringUsers_f.size();
    // count and count_f are the same wrapper, so the closing log line sees the count reached
    // inside the transaction.
    final Wrappers._int count_f = count;
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        for (UserJSON json : ringUsers_f) {
          RingUserSync util = new RingUserSync(ringClient_f, json, null);
          util.resolveAndSync();
          if (++count_f.value % 500 == 0) {
            DnqUtils.getCurrentTransientSession().flush();
            if (log.isInfoEnabled()) {
              log.info("" + count_f.value + " users out of " + total + " synced with Hub");
            }
            syncedUsersCount = count_f.value;
          }
        }
      }
    });

    if (log.isInfoEnabled()) {
      log.info("" + count.value + " users out of " + total + " synced with Hub");
    }
  }

  private boolean needToStopSync() {
    return (Boolean) _Txn.eval(new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        // True when the settings entity reports an export in progress or holds a non-empty
        // connection test error; the settings bean is read inside its own transaction.
        return (((RingSettingsImpl) DnqUtils.getPersistentClassInstance((Entity) (ServiceLocator.getBean("ringSettings")), "RingSettings"))).isExporting((Entity) (ServiceLocator.getBean("ringSettings"))) || isNotEmpty((String) PrimitiveAssociationSemantics.get((Entity) (ServiceLocator.getBean("ringSettings")), "connectionTestError", String.class, null));
      }
    });
  }

  public static boolean isNotEmpty(String str) {
    // Null and the empty string both count as empty.
    return str != null && str.length() > 0;
  }

  enum SyncState {
    INACTIVE,
    LOADING,
    SYNCHRONIZATION;

    private SyncState() {
    }
  }
}
