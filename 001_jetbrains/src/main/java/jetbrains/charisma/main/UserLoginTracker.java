/*
 * Collects users' login times in memory and writes them to the user entities in batches on a
 * background thread. Each login is stored under the instance lock in an insertion-ordered map
 * keyed by user, so a repeated login only refreshes that user's time. A commit goes to the quartz
 * thread executor when a login brings the queue to 100 entries, when ten minutes have passed since
 * the last timed-out save, or when asyncCommit is called directly. doCommit empties the queue
 * under the lock and sets lastLoggenIn for each queued user in one new transaction.
 */
package jetbrains.charisma.main;

import javax.servlet.http.HttpServletRequest;
import jetbrains.charisma.maintenance.UserAgentImpl;
import webr.framework.controller.BaseApplication;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.LinkedHashMap;
import java.util.Map;

import jetbrains.charisma.persistent.QuartzThreadExecutor;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeArithmetics;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

import org.joda.time.DateTimeFieldType;
import org.joda.time.Period;

public final class UserLoginTracker implements Runnable {
  private static final int MAX_USERS_PER_COMMIT = 100;
  private static final Period MAX_WAIT_PERIOD = Period.minutes(10);
  private final Map<Entity, Long> loggedInQueue = new LinkedHashMap<Entity, Long>(16, 0.75f, false);
  /**
   * Reset only when the ten-minute timeout fires, not when a size-triggered commit runs.
   */
  private Long lastSavedTime = System.currentTimeMillis();

  public void userLoggedIn(Entity user) {
    boolean timeout = false;
    int count;
    synchronized (this) {
      loggedInQueue.put(user, System.currentTimeMillis());
      count = loggedInQueue.size();
      // Example: with the last save at t, a login at t plus ten minutes and one second finds
      // lastSavedTime older than the cutoff and triggers a commit.
      if (DateTimeOperations.compare(lastSavedTime, CompareType.LT, DateTimeArithmetics.minus(Long.valueOf(System.currentTimeMillis()), MAX_WAIT_PERIOD), DateTimeFieldType.millisOfSecond())) {
        timeout = true;
        lastSavedTime = System.currentTimeMillis();
      }
    }

    // The commit is started outside the lock. Only the login that makes the size exactly 100
    // triggers a commit by size.
    if (count == MAX_USERS_PER_COMMIT || timeout) {
     asyncCommit();
    }
  }

  /**
   * The security navigator's on-login action: queues the login of the user just signed in and
   * counts the browser the request came from.
   */
  public void run() {
    Entity user = CurrentUserResidence.getResident();
    userLoggedIn(user);
    HttpServletRequest request = BaseApplication.getRequest();
    UserAgentImpl.addUserAgent(request.getHeader("User-Agent"), request.getRemoteAddr(), user);
  }

  public void asyncCommit() {
    ((QuartzThreadExecutor) ServiceLocator.getBean("quartzThreadExecutor")).execute(new Runnable() {
      public void run() {
        doCommit();
      }
    });
  }

  private void doCommit() {
    final Map<Entity, Long> userQueue = new LinkedHashMap<Entity, Long>(16, 0.75f, false);
    synchronized (this) {
      userQueue.putAll(loggedInQueue);
      loggedInQueue.clear();
    }
    _Txn.runNew(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        SetSequence.fromSet(userQueue.keySet()).visitAll(new IVisitor<Entity>() {
          public void visit(Entity it) {
            PrimitiveAssociationSemantics.set(it, "lastLoggenIn", (Comparable) userQueue.get(it));
          }
        });
      }
    });
  }

  public int userCount() {
    synchronized (this) {
      return loggedInQueue.size();
    }
  }

  public static UserLoginTracker getInstance() {
    return null;
  }
}
