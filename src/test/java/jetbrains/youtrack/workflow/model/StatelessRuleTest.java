/*
 * Tests the stateless rule model without an HTTP request. Rules are built in Java and run through
 * StatelessRule.handleBeforeFlush, scheduled on Quartz, or loaded from script text by
 * WorkflowRuleImpl.loadRule. Before each test a fresh session holds project Flow, an issue with
 * summary go and workflow wf, whose rule entity r owns every rule built here. After each test that
 * session is aborted, so nothing is committed. For the whole class the rule engine ignores this
 * thread while the entities are stored.
 */
package jetbrains.youtrack.workflow.model;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.standalone.ProgramServer;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException;
import jetbrains.mps.webr.runtime.templateComponent.LogicException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.persistent.WorkflowRuleImpl;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.CronTrigger;
import org.quartz.Scheduler;

/**
 * A stateless workflow rule run on an issue before its changes are stored, as the workflow
 * listener does for the rules attached to the issue's project, with the rule's guard and action
 * given here in Java (WorkflowsTest runs rules loaded from their scripts). Issue, project, workflow
 * and rule are raw entities of a session that is dropped; the workflow's owner is an imported
 * (banned) user.
 */
public class StatelessRuleTest {
  /**
   * Begun before each test and aborted after it.
   */
  private TransientStoreSession session;
  /**
   * The issue whose summary the guard reads and the actions change.
   */
  private Entity issue;
  /**
   * Given to every rule as its owner. Errors name it wf->r, the workflow first and then the rule.
   */
  private Entity owner;

  @BeforeClass
  public static void start() throws Exception {
    ProgramServer.startWithBeans();
    ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
  }

  @Before
  public void entities() {
    session = DnqUtils.beginTransientSession("statelessRule");
    Entity project = session.newEntity("Project");
    PrimitiveAssociationSemantics.set(project, "name", "Flow", String.class);
    issue = session.newEntity("Issue");
    DirectedAssociationSemantics.setToOne(issue, "project", project);
    PrimitiveAssociationSemantics.set(issue, "summary", "go", String.class);
    Entity workflow = session.newEntity("Workflow");
    PrimitiveAssociationSemantics.set(workflow, "name", "wf", String.class);
    DirectedAssociationSemantics.setToOne(workflow, "updatedBy", UserImpl.constructor("owner", true));
    owner = session.newEntity("WorkflowRule");
    PrimitiveAssociationSemantics.set(owner, "name", "r", String.class);
    // Links the rule entity and workflow wf in both directions.
    AggregationAssociationSemantics.createOneToMany(workflow, "rules", "workflow", owner);
  }

  @After
  public void drop() {
    TransientStoreUtil.abort(session);
  }

  @Test
  public void ruleActsOnceWhenItsGuardHolds() {
    StatelessRule rule = rule(new Action() {
      public void action(EventContext context) {
        Entity issue = context.getIssue().getIssue();
        PrimitiveAssociationSemantics.set(issue, "summary", PrimitiveAssociationSemantics.get(issue, "summary", String.class, null) + "!", String.class);
      }
    });
    Set<Rule> processed = new HashSet<Rule>();
    // Every rule whose guard holds on the issue is run and added to processed. The set is passed
    // in, so a rule already in it is skipped.
    StatelessRule.handleBeforeFlush(issue, Collections.singleton(rule), processed);
    // The action appended an exclamation mark once, so go became go!.
    Assert.assertEquals("go!", PrimitiveAssociationSemantics.get(issue, "summary", String.class, null));
    Assert.assertEquals(Collections.singleton(rule), processed);
    // a rule already processed in this flush is not run again
    StatelessRule.handleBeforeFlush(issue, Collections.singleton(rule), processed);
    Assert.assertEquals("go!", PrimitiveAssociationSemantics.get(issue, "summary", String.class, null));

    // the guard does not hold for "stop"
    PrimitiveAssociationSemantics.set(issue, "summary", "stop", String.class);
    // Clearing the set makes the rule eligible again, so only the guard can keep it from running
    // now.
    processed.clear();
    StatelessRule.handleBeforeFlush(issue, Collections.singleton(rule), processed);
    Assert.assertEquals("stop", PrimitiveAssociationSemantics.get(issue, "summary", String.class, null));
    // A rule whose guard fails is not added to processed.
    Assert.assertTrue(processed.isEmpty());
  }

  /**
   * A failing action stops the flush with an error that names the rule and the project.
   */
  @Test
  public void failingActionIsReported() {
    // Kept final so the thrown exception can be compared by identity with the cause.
    final IllegalStateException failure = new IllegalStateException("no such state");
    StatelessRule rule = rule(new Action() {
      public void action(EventContext context) {
        throw failure;
      }
    });
    try {
      // The action's exception is expected wrapped in a LogicException whose message names the
      // rule and project Flow.
      StatelessRule.handleBeforeFlush(issue, Collections.singleton(rule), new HashSet<Rule>());
      Assert.fail();
    } catch (LogicException e) {
      Assert.assertSame(failure, e.getCause());
      Assert.assertTrue(e.getMessage(), e.getMessage().contains("wf->r"));
      Assert.assertTrue(e.getMessage(), e.getMessage().contains("Flow"));
    }
  }

  /**
   * An on-schedule rule is given to Quartz (in the group of workflow jobs) with its cron while it
   * is attached, and taken back when it is stopped; a cron Quartz cannot read schedules nothing.
   */
  @Test
  public void onScheduleRuleIsScheduled() throws Exception {
    Scheduler scheduler = (Scheduler) ServiceLocator.getBean("quartzScheduler");
    // The six-field Quartz cron means second 0, minute 0, hour 2, every day. Where clause and
    // action are null, because only scheduling is checked.
    StatelessOnScheduleRule rule = new StatelessOnScheduleRule("r", Event.CRON, "0 0 2 * * ?", null, null);
    rule.setOwner(owner);
    // start registers a job and trigger under the rule's full name in QUARTZ_GROUP_NAME. The
    // finally stops the rule even when an assertion fails, so the trigger does not outlive the
    // test.
    rule.start();
    try {
      CronTrigger trigger = (CronTrigger) scheduler.getTrigger(rule.getFqName(), StatelessOnScheduleRule.QUARTZ_GROUP_NAME);
      Assert.assertEquals("0 0 2 * * ?", trigger.getCronExpression());
      // The job's data map holds the rule object itself under RULE_PARAM.
      Assert.assertSame(rule, scheduler.getJobDetail(rule.getFqName(), StatelessOnScheduleRule.QUARTZ_GROUP_NAME).getJobDataMap().get(StatelessOnScheduleRule.RULE_PARAM));
    } finally {
      rule.stop();
    }
    // Once stopped, the trigger lookup returns null.
    Assert.assertNull(scheduler.getTrigger(rule.getFqName(), StatelessOnScheduleRule.QUARTZ_GROUP_NAME));

    // The text at two is not a cron expression. start does not throw for it, but it registers no
    // job.
    StatelessOnScheduleRule malformed = new StatelessOnScheduleRule("r", Event.CRON, "at two", null, null);
    malformed.setOwner(owner);
    malformed.start();
    Assert.assertNull(scheduler.getJobDetail(malformed.getFqName(), StatelessOnScheduleRule.QUARTZ_GROUP_NAME));
  }

  /**
   * A rule script runs in the scope of the start script (initialscript.js), whose names it builds
   * its rule with; a script that leaves no rule, or reaches for a Java class the workflow class
   * shutter refuses, is refused with the rule's name.
   */
  @Test
  public void scriptsAreLoadedOrRefused() {
    // The script calls its rule a and gives it the event go. The second argument is the full name
    // used in error messages.
    Rule rule = WorkflowRuleImpl.loadRule("var rule = new StatelessActionRule(\"a\", \"go\", null, new Action({action: function(ctx) {}}));", "wf->a");
    Assert.assertEquals("go", ((StatelessActionRule) rule).getEvent().getName());
    // Two scripts are refused: one never assigns rule, and one reaches java.io.File before
    // building a rule. Both fail with a message naming wf->bad.
    for (String script : new String[]{"var other = 1;", "new java.io.File(\"/\"); var rule = new StatelessActionRule(\"b\", \"b\", null, new Action({action: function(ctx) {}}));"}) {
      try {
        WorkflowRuleImpl.loadRule(script, "wf->bad");
        Assert.fail(script);
      } catch (LocalizedLogicException e) {
        Assert.assertTrue(e.getMessage(), e.getMessage().contains("Error while loading script for rule wf->bad"));
      }
    }
  }

  /**
   * The guard reads the summary with an empty default, so a missing summary does not throw. go and
   * go! pass it, while stop does not.
   */
  private StatelessRule rule(Action action) {
    StatelessRule rule = new StatelessRule("r", Event.BEFORE_FLUSH, new Guard() {
      public boolean guard(EventContext context) {
        return PrimitiveAssociationSemantics.get(context.getIssue().getIssue(), "summary", String.class, "").startsWith("go");
      }
    }, action);
    rule.setOwner(owner);
    return rule;
  }
}
