/*
 * Starts the program with its beans and hooks a capturing appender onto the security-log logger.
 * It then stores user-group renames in transactions and checks what the rules wrote. group creates
 * and commits the entity in one transaction, and rename changes it in a second, so the rename is a
 * change to an already stored entity. The static securityLog list is shared by both tests and the
 * appender, and each test looks only for its own group names, so the test order does not matter.
 */
package jetbrains.mps.businessRules.runtime;

import java.util.ArrayList;
import java.util.List;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import jetbrains.charisma.standalone.ProgramServer;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The business-rule engine runs the program's rules on the changes of a transient session as
 * it is stored: the rename of an existing user group is written to the security log by the rule
 * AdminAudit.userGroupRename (a rule that needs no signed-in user), once per commit.
 */
public class RuleEngineTest {
  /**
   * Holds every rendered security-log message and is never cleared, so the assertions count or
   * search for exact texts instead of checking the list size.
   */
  private static final List<String> securityLog = new ArrayList<String>();

  @BeforeClass
  public static void start() throws Exception {
    ProgramServer.startWithBeans();
    // INFO is set on this logger so that INFO records reach the appender below whatever level the
    // configuration gives it.
    Logger logger = Logger.getLogger("jetbrains.charisma.SecurityLog");
    logger.setLevel(Level.INFO);
    // requiresLayout returns false, so log4j attaches the appender without a layout; only the
    // rendered message text is kept.
    logger.addAppender(new AppenderSkeleton() {
      protected void append(LoggingEvent event) {
        synchronized (securityLog) {
          securityLog.add(event.getRenderedMessage());
        }
      }

      public void close() {
      }

      public boolean requiresLayout() {
        return false;
      }
    });
  }

  @Test
  public void renamedGroupIsAudited() throws Exception {
    rename(group("Testers"), "Quality");
    // once per commit: the commit's flush is told to the rules, its end adds no second run
    Assert.assertEquals(securityLog.toString(), 1, java.util.Collections.frequency(securityLog, "renamed userGroup Testers to Quality [by <system>]"));
  }

  /**
   * A thread the engine is told to ignore (imports, the program's own set-up) stores its changes
   * without rules.
   */
  @Test
  public void ignoredThreadRunsNoRules() throws Exception {
    RuleEngine engine = (RuleEngine) ServiceLocator.getBean("ruleEngine");
    // Marks the current thread as ignored. The finally block removes the mark even if the rename
    // throws, so a later test on the same thread still runs rules.
    engine.addIgnoreThread();
    try {
      rename(group("Developers"), "Ignored");
    } finally {
      engine.removeIgnoreThread();
    }
    // Every captured message is searched, not counted, because no message at all may mention the
    // new name.
    for (String message : securityLog) {
      Assert.assertFalse(message, message.contains("to Ignored"));
    }
  }

  private static Entity group(final String name) {
    return _Txn.eval(new _FunctionTypes._return_P0_E0<Entity>() {
      public Entity invoke() {
        Entity group = DnqUtils.getCurrentTransientSession().newEntity("UserGroup");
        PrimitiveAssociationSemantics.set(group, "name", name, String.class);
        return group;
      }
    });
  }

  private static void rename(final Entity group, final String name) {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        PrimitiveAssociationSemantics.set(group, "name", name, String.class);
      }
    });
  }
}
