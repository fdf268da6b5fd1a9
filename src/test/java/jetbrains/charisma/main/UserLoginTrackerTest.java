/*
 * Boots the program once, lets this thread create users without the rule engine's reactions, and
 * takes the login tracker bean that all tests share. Tests queue logins with userLoggedIn, then
 * empty the queue either by calling the scheduled job's method invoker by hand or by filling a
 * batch. They then poll the stored lastLoggenIn field, since the write may land after the call
 * returns. Each test flushes the queue first, so logins left over from another test do not count.
 */
package jetbrains.charisma.main;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.standalone.Browser;
import jetbrains.charisma.standalone.ProgramServer;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.Scheduler;
import org.springframework.util.MethodInvoker;

/**
 * Logins are queued by the login tracker and written as the users' last login time in a
 * batch, by the scheduled rule mainRules.commitLoggedUsersInfo (its Quartz job run as the
 * scheduler would) or at once when a batch is full. The users are imported (banned) ones.
 */
public class UserLoginTrackerTest {
  private static UserLoginTracker tracker;

  @BeforeClass
  public static void start() throws Exception {
    ProgramServer.startWithBeans();
    // creating a user fires rules that need the root user, who cannot exist without a licence
    ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
    tracker = (UserLoginTracker) ServiceLocator.getBean("userLoginTracker");
  }

  @Test
  public void scheduledRuleCommitsLoggedUsers() throws Exception {
    // Empties anything queued earlier, so the count below covers only this test's user.
    runScheduledRule();
    Entity user = users("tracked", 1).get(0);
    long before = System.currentTimeMillis();
    tracker.userLoggedIn(user);
    tracker.userLoggedIn(user);
    // Two logins by the same user are queued as one entry, so userCount is 1.
    Assert.assertEquals(1, tracker.userCount());
    runScheduledRule();
    Assert.assertTrue(loggedInSince(user, before));
    // After writing, the rule leaves the queue empty.
    Assert.assertEquals(0, tracker.userCount());
  }

  /**
   * A sign-in through the login page queues the user's login, written by the scheduled rule, and
   * counts the browser the user signed in with in the browser usage statistics.
   */
  @Test
  public void signInIsTrackedWithItsBrowser() throws Exception {
    long before = System.currentTimeMillis();
    // Signs in over HTTP as root; the login page queues the login the way userLoggedIn does.
    Browser.signIn("root", "root");
    runScheduledRule();
    Assert.assertTrue(loggedInSince(_Txn.eval(new _FunctionTypes._return_P0_E0<Entity>() {
      public Entity invoke() {
        return UserImpl.findUser("root");
      }
    }), before));
    // Fetched as root from the admin statistics endpoint, and the whole body is read as one token.
    String usage = new Scanner(ProgramServer.get("/rest/admin/statistics/browserUsage", ProgramServer.ROOT).getInputStream(), "UTF-8").useDelimiter("\\A").next();
    // the test client names no browser the program knows
    Assert.assertTrue(usage, usage.contains("browser=\"unknown\" usage=\"1\""));
  }

  /**
   * The hundredth user in the queue commits the batch without waiting for the schedule.
   */
  @Test
  public void fullBatchIsCommitted() throws Exception {
    // logins queued before (e.g. sign-ins) are written first
    runScheduledRule();
    List<Entity> users = users("batch", 100);
    long before = System.currentTimeMillis();
    for (Entity user : users) {
      tracker.userLoggedIn(user);
    }
    // No scheduled run follows the loop, so the hundredth userLoggedIn alone must trigger the
    // write; both the last and the first user of the batch are checked.
    Assert.assertTrue(loggedInSince(users.get(99), before));
    Assert.assertTrue(loggedInSince(users.get(0), before));
  }

  /**
   * Runs the Quartz job of the scheduled rule, as the scheduler would.
   */
  private static void runScheduledRule() throws Exception {
    ((MethodInvoker) ((Scheduler) ServiceLocator.getBean("quartzScheduler")).getJobDetail("mainRules.commitLoggedUsersInfo", Scheduler.DEFAULT_GROUP).getJobDataMap().get("methodInvoker")).invoke();
  }

  private static List<Entity> users(final String prefix, final int count) {
    return _Txn.eval(new _FunctionTypes._return_P0_E0<List<Entity>>() {
      public List<Entity> invoke() {
        List<Entity> users = new ArrayList<Entity>();
        for (int i = 0; i < count; i++) {
          // Names run from prefix0 to prefix followed by count-1, for example batch0 to batch99,
          // all created in one transaction.
          users.add(UserImpl.constructor(prefix + i, true));
        }
        return users;
      }
    });
  }

  /**
   * Whether the user's last login time, once the background commit has written it, is not
   * before the given time.
   */
  private static boolean loggedInSince(final Entity user, long time) throws Exception {
    // Polls every 100 ms for up to 10 seconds, since the commit may finish on another thread;
    // false means the stored time never reached the given one.
    long deadline = System.currentTimeMillis() + 10000;
    while (true) {
      Long last = _Txn.eval(new _FunctionTypes._return_P0_E0<Long>() {
        public Long invoke() {
          // lastLoggenIn is the stored field's name as spelled.
          return PrimitiveAssociationSemantics.get(user, "lastLoggenIn", Long.class, null);
        }
      });
      // Uses >= because the login and the time taken before it can fall in the same millisecond.
      if (last != null && last >= time) {
        return true;
      }
      if (System.currentTimeMillis() > deadline) {
        return false;
      }
      Thread.sleep(100);
    }
  }
}
