/*
 * Exercises time tracking end to end: parsing and printing periods against the shared work
 * schedule, keeping the spent time and estimate fields in step with work items and subtasks, the
 * recount job, the work command, work type rules, estimate rendering and the REST answers for
 * anonymous calls. Most tests run inside inAbortedSession, create what they need with
 * trackedProject, change it, flush where a store-side check or update must run, and then read
 * values back through the periodFieldType bean. The schedule is one shared bean entity, so every
 * change to it happens in a session that is aborted afterwards. The REST test alone commits data,
 * through _Txn.
 */
package jetbrains.youtrack.timetracking;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Scanner;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;
import jetbrains.charisma.event.EventIssueListener;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.IssueLinkTypeAux;
import jetbrains.charisma.smartui.commands.AddWorkItemCommand;
import jetbrains.charisma.smartui.commands.CommandUtil;
import jetbrains.charisma.smartui.commands.ICell;
import jetbrains.charisma.smartui.commands.ICommand;
import jetbrains.charisma.smartui.commands.ICommandList;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.standalone.ProgramServer;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.templateComponent.LogicException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeImpl;
import jetbrains.youtrack.timetracking.periodField.AddWorkItemCommandExecutor;
import jetbrains.youtrack.timetracking.periodField.EstimationFieldValueRenderer;
import jetbrains.youtrack.timetracking.periodField.PeriodFieldType;
import jetbrains.youtrack.timetracking.periodField.PeriodProjectCustomFieldImpl;
import jetbrains.youtrack.timetracking.periodField.RecalculateSpendTimeFieldForIssues;
import jetbrains.youtrack.timetracking.persistence.IssueWorkItemImpl;
import jetbrains.youtrack.timetracking.persistence.TimeTrackingSettingsImpl;
import jetbrains.youtrack.timetracking.persistence.WorkItemTypeImpl;
import jetbrains.youtrack.timetracking.plugin.FormatArgumentException;
import jetbrains.youtrack.timetracking.plugin.LimitArgumentException;
import jetbrains.youtrack.timetracking.plugin.TimeTrackingProjectService;
import jetbrains.youtrack.timetracking.plugin.WeekDays;
import jetbrains.youtrack.timetracking.plugin.WorkTimeSettingsImpl;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Time tracking through the program's beans behind the licence check. Projects and issues are raw
 * store entities (the program's constructors need a signed-in user), made in sessions that are
 * then aborted; work items have no author, as no user can be stored without a licence.
 */
public class TimeTrackingTest {
  /**
   * Runs once before all tests; the server and its beans must be up before the duplicate switch,
   * the link types and the prefix trees are touched.
   */
  @BeforeClass
  public static void start() throws Exception {
    ProgramServer.startWithBeans();
    // raw issues have no vote history; the program's own switch leaves duplicate clusters alone
    IssueImpl.setDuplicatesProcessingEnabled(false);
    // the default link types (subtasks among them), as the start makes them after the licence check
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      // The creation runs in its own committed transaction, so the subtask link type that later
      // tests fetch with getSubtask exists for every test.
      public void invoke() {
        ((IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux")).createIssueLinkTypeIfNotExists();
      }
    });
    ((PrefixTrees) ServiceLocator.getBean("prefixTrees")).init();
  }

  /**
   * Runs the body in a fresh transient session and always aborts it, also when an assertion fails,
   * so nothing a test creates or changes on the schedule carries over to the next test.
   */
  private static void inAbortedSession(_FunctionTypes._void_P0_E0 body) {
    TransientStoreSession session = DnqUtils.beginTransientSession("timetracking");
    try {
      body.invoke();
    } finally {
      TransientStoreUtil.abort(session);
    }
  }

  /**
   * The schedule is a single entity held as a bean; every settings call below takes it as an
   * argument rather than reading it from the wrapper.
   */
  private static Entity schedule() {
    return (Entity) ServiceLocator.getBean("workTimeSettings");
  }

  /**
   * Wraps the schedule entity in its persistent class so that parse, format, getMinutes and the
   * work day methods can be called on it.
   */
  private static WorkTimeSettingsImpl settings() {
    return (WorkTimeSettingsImpl) DnqUtils.getPersistentClassInstance(schedule(), "WorkTimeSettings");
  }

  /**
   * A project with time tracking on and a period field as its spent time, and one issue: {project,
   * prototype, project field, settings, issue}.
   */
  private static Entity[] trackedProject() {
    // Uses the current session, so this only works inside inAbortedSession or another open
    // session; callers index the returned array as 0 project, 1 prototype, 2 project field, 3
    // settings, 4 issue.
    TransientStoreSession session = DnqUtils.getCurrentTransientSession();
    Entity project = session.newEntity("Project");
    PrimitiveAssociationSemantics.set(project, "fieldsSorted", false, Boolean.class);
    Entity prototype = session.newEntity("CustomFieldPrototype");
    PrimitiveAssociationSemantics.set(prototype, "id", "spentTimeTest", String.class);
    PrimitiveAssociationSemantics.set(prototype, "name", "Spent time", String.class);
    // The type name ties this prototype to PeriodFieldType, which is what lets the periodFieldType
    // bean read and write values through it.
    PrimitiveAssociationSemantics.set(prototype, "typeName", PeriodFieldType.class.getName(), String.class);
    Entity field = PeriodProjectCustomFieldImpl.constructor(project, prototype);
    Entity tts = TimeTrackingSettingsImpl.constructor(project);
    PrimitiveAssociationSemantics.set(tts, "enabled", true, Boolean.class);
    // Pointing timeSpent at the new field makes it the field that work items add up into.
    DirectedAssociationSemantics.setToOne(tts, "timeSpent", field);
    Entity issue = session.newEntity("Issue");
    AggregationAssociationSemantics.setManyToOne(project, "issues", "project", issue);
    // Votes and deleted are set by hand because the issue is created raw; the subtask tests set
    // the same two on their child issues.
    PrimitiveAssociationSemantics.set(issue, "votes", 0, Integer.class);
    PrimitiveAssociationSemantics.set(issue, "deleted", false, Boolean.class);
    return new Entity[]{project, prototype, field, tts, issue};
  }

  /**
   * With the default schedule the expected minutes count one week and two days as seven days of
   * eight hours: (7 * 8 + 3) * 60 + 30 = 3570. After switching to 6 hour days and 4 day weeks the
   * same period becomes six days of six hours: (6 * 6 + 3) * 60 + 30 = 2370, and both totals print
   * back as the same text.
   */
  @Test
  public void periodIsParsedAndPrintedWithTheWorkSchedule() {
    inAbortedSession(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Period period = settings().parse("1w2d3h30m", schedule());
        Assert.assertEquals((7 * 8 + 3) * 60 + 30, settings().getMinutes(period, schedule()));
        Assert.assertEquals("1w2d3h30m", settings().format((7 * 8 + 3) * 60 + 30, schedule()));
        PrimitiveAssociationSemantics.set(schedule(), "hoursADay", 6, Integer.class);
        PrimitiveAssociationSemantics.set(schedule(), "daysAWeek", 4, Integer.class);
        Assert.assertEquals((6 * 6 + 3) * 60 + 30, settings().getMinutes(period, schedule()));
        Assert.assertEquals("1w2d3h30m", settings().format((6 * 6 + 3) * 60 + 30, schedule()));
      }
    });
  }

  /**
   * Shows that each flush moves the spent time by the change in durations, and that the recount
   * job rebuilds the field from the items alone, whatever value it held.
   */
  @Test
  public void workItemAddsToTheSpentTimeAndRecalculationRebuildsIt() {
    inAbortedSession(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        TransientStoreSession session = DnqUtils.getCurrentTransientSession();
        Entity[] p = trackedProject();
        Entity prototype = p[1];
        Entity field = p[2];
        Entity issue = p[4];
        Entity item = IssueWorkItemImpl.constructor(issue, null);
        PrimitiveAssociationSemantics.set(item, "duration", 90, Integer.class);
        // The field is read only after a flush, which is when the new duration reaches the spent
        // time.
        session.flush();
        PeriodFieldType type = (PeriodFieldType) ServiceLocator.getBean("periodFieldType");
        Assert.assertEquals(Integer.valueOf(90), type.getValueInMinutes(issue, prototype));
        // Raising the first item from 90 to 120 adds 30 and the new item adds 45, so the field
        // goes from 90 to 165.
        PrimitiveAssociationSemantics.set(item, "duration", 120, Integer.class);
        Entity other = IssueWorkItemImpl.constructor(issue, null);
        PrimitiveAssociationSemantics.set(other, "duration", 45, Integer.class);
        session.flush();
        Assert.assertEquals(Integer.valueOf(165), type.getValueInMinutes(issue, prototype));
        // Removing the 45 minute item must take it back out: 165 - 45 = 120.
        EntityOperations.remove(other);
        // the stand-in store refuses the history event's link to the removed item: no history here
        ((EventIssueListener) ServiceLocator.getBean("eventIssueListener")).addIgnoreThread();
        try {
          session.flush();
        } finally {
          ((EventIssueListener) ServiceLocator.getBean("eventIssueListener")).removeIgnoreThread();
        }
        // The listener is released in finally so the ignore mark does not outlive this flush even
        // if it throws.
        Assert.assertEquals(Integer.valueOf(120), type.getValueInMinutes(issue, prototype));
        // the recount job clears the field and adds the items up again, a hundred issues a page
        type.setValueInMinutes(issue, prototype, 1000);
        // A hundred more issues bring the project to 101, more than one page of the recount job,
        // and the last one gets a 15 minute item.
        Entity last = null;
        for (int i = 0; i < 100; i++) {
          last = session.newEntity("Issue");
          AggregationAssociationSemantics.setManyToOne(p[0], "issues", "project", last);
        }
        PrimitiveAssociationSemantics.set(IssueWorkItemImpl.constructor(last, null), "duration", 15, Integer.class);
        session.flush();
        // Both checked issues hold a wrong 1000 before the job runs, so the asserted 120 and 15
        // can only come from the recount.
        type.setValueInMinutes(last, prototype, 1000);
        new RecalculateSpendTimeFieldForIssues(field).run();
        Assert.assertEquals(Integer.valueOf(120), type.getValueInMinutes(issue, prototype));
        Assert.assertEquals(Integer.valueOf(15), type.getValueInMinutes(last, prototype));
      }
    });
  }

  /**
   * Passes only when the flush throws ConstraintsValidationException; the message names the case
   * when the store accepts the change instead.
   */
  private static void assertFlushRefused(String message) {
    try {
      DnqUtils.getCurrentTransientSession().flush();
      Assert.fail(message);
    } catch (ConstraintsValidationException expected) {
    }
  }

  /**
   * Each pair lies just outside a bound of the schedule: 0 or 25 hours a day, 0 or 8 days a week.
   * Each gets its own aborted session, so one refused value never stays on the shared schedule for
   * the next case.
   */
  @Test
  public void workScheduleKeepsItsLimitsAndWorkDays() {
    for (final Object[] bad : new Object[][]{{"hoursADay", 0}, {"hoursADay", 25}, {"daysAWeek", 0}, {"daysAWeek", 8}}) {
      inAbortedSession(new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          PrimitiveAssociationSemantics.set(schedule(), (String) bad[0], (Integer) bad[1], Integer.class);
          assertFlushRefused(bad[0] + " " + bad[1]);
        }
      });
    }
    inAbortedSession(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Setting three work days also sets daysAWeek to 3, and the days come back ordered with
        // Sunday first, not in the order given.
        settings().setWorkWeekDays(Arrays.asList(WeekDays.MONDAY, WeekDays.TUESDAY, WeekDays.SUNDAY), schedule());
        Assert.assertEquals(Integer.valueOf(3), PrimitiveAssociationSemantics.get(schedule(), "daysAWeek", Integer.class, null));
        Assert.assertEquals(Arrays.asList(WeekDays.SUNDAY, WeekDays.MONDAY, WeekDays.TUESDAY), Sequence.fromIterable(settings().getWorkWeekDays(schedule())).toListSequence());
        // Sunday 12 and Tuesday 14 January 2020 are work days, Wednesday 15 is not
        Assert.assertTrue(settings().isWorkDay(new DateTime(2020, 1, 12, 12, 0).getMillis(), schedule()));
        Assert.assertTrue(settings().isWorkDay(new DateTime(2020, 1, 14, 12, 0).getMillis(), schedule()));
        Assert.assertFalse(settings().isWorkDay(new DateTime(2020, 1, 15, 12, 0).getMillis(), schedule()));
        // An empty list of work days is not refused by the setter itself, only at the flush.
        settings().setWorkWeekDays(new ArrayList<WeekDays>(), schedule());
        assertFlushRefused("no work days");
      }
    });
  }

  /**
   * Text with a space between units, an unknown unit, a minus sign or nothing at all fails to
   * parse with a message that quotes the text. Periods too large or negative fail when turned into
   * minutes.
   */
  @Test
  public void periodsOutsideTheLimitsAreRefused() {
    inAbortedSession(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        for (String text : new String[]{"1h 30m", "1x", "-1h", ""}) {
          try {
            settings().parse(text, schedule());
            Assert.fail(text);
          } catch (FormatArgumentException expected) {
            Assert.assertTrue(expected.getMessage(), expected.getMessage().contains(text));
          }
        }
        // The limit is Integer.MAX_VALUE minutes: 35791394 hours are 2147483640 minutes, so 7 more
        // reach 2147483647 exactly, 8 more overflow by one, and 35791395 hours are 2147483700,
        // already too many; minus 5 minutes is refused as negative.
        for (Period period : new Period[]{new Period().withMinutes(-5), new Period().withHours(35791395), new Period().withHours(35791394).withMinutes(8)}) {
          try {
            settings().getMinutes(period, schedule());
            Assert.fail(period.toString());
          } catch (LimitArgumentException expected) {
            Assert.assertNotNull(expected.getMessage());
          }
        }
        Assert.assertEquals(Integer.MAX_VALUE, settings().getMinutes(new Period().withHours(35791394).withMinutes(7), schedule()));
      }
    });
  }

  /**
   * Field values come from text as minutes or as a period; a range holds its bounds in either order.
   */
  @Test
  public void periodFieldValuesAndRanges() {
    // The tests on text parsing come first and need no project; the rest read and write the field
    // on the issue made by trackedProject.
    inAbortedSession(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        PeriodFieldType type = (PeriodFieldType) ServiceLocator.getBean("periodFieldType");
        // Bare digits are read as minutes, so 90 becomes one hour thirty; text that is neither
        // digits nor a period gives null rather than an exception.
        Assert.assertEquals(new Period().withHours(1).withMinutes(30), type.createValueFromString("90"));
        Assert.assertEquals(new Period().withDays(1).withHours(2), type.createValueFromString("1d2h"));
        Assert.assertNull(type.createValueFromString("soon"));
        Entity[] p = trackedProject();
        type.setValue(p[4], p[1], new Period().withHours(2));
        Assert.assertEquals(Integer.valueOf(120), type.getValueInMinutes(p[4], p[1]));
        Assert.assertEquals(new Period().withHours(2), type.getValue(p[4], p[1]));
        // The bounds are passed as 3h then 2h and the 120 minute value still matches, so their
        // order does not matter; a null bound leaves that side open, while a lower bound of 121
        // minutes alone excludes 120.
        Assert.assertTrue(type.matchesRange(p[4], new Period().withHours(3), new Period().withHours(2), p[1]));
        Assert.assertTrue(type.matchesRange(p[4], null, new Period().withHours(2), p[1]));
        Assert.assertFalse(type.matchesRange(p[4], new Period().withMinutes(121), null, p[1]));
        try {
          // A negative value is refused as soon as it is set, without a flush.
          type.setValueInMinutes(p[4], p[1], -1);
          Assert.fail();
        } catch (ConstraintsValidationException expected) {
        }
      }
    });
  }

  @Test
  public void settingsRefuseOneFieldForEstimateAndSpentTime() {
    inAbortedSession(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity[] p = trackedProject();
        // The estimate now points at the same project field as the spent time, which the flush
        // must refuse.
        DirectedAssociationSemantics.setToOne(p[3], "estimate", p[2]);
        assertFlushRefused("estimate is the spent time field");
      }
    });
  }

  /**
   * A one-word period and the rest as description (work types are offered per group, and no user
   * exists here). The period is marked when the selected issues' projects do not take work items
   * from the user, and the item is refused on an issue whose project does not track time.
   */
  @Test
  public void workCommandTakesPeriodAndDescription() {
    // Parsing alone reports the permission error here, because no user exists; switching tracking
    // off changes the error to the disabled message for the same project.
    inAbortedSession(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity[] p = trackedProject();
        PrimitiveAssociationSemantics.set(p[0], "name", "Alpha", String.class);
        Context context = new Context();
        context.setSelectedIssues(Sequence.<Entity>singleton(p[4]));
        ICommandList commands = CommandUtil.parse("work 1d2h30m fixed the crash", context);
        ICommand command = Sequence.fromIterable(commands.getCommands()).first();
        Assert.assertTrue(command instanceof AddWorkItemCommand);
        AddWorkItemCommandExecutor executor = (AddWorkItemCommandExecutor) command.getCommandExecutor();
        // The debug description joins the period and the remaining words with a colon, which shows
        // the whole tail after the period is kept as the description.
        Assert.assertEquals("1d2h30m:fixed the crash", executor.getDebugDescription());
        Assert.assertEquals("You have no permissions to add work items to project Alpha", errorText(commands));
        PrimitiveAssociationSemantics.set(p[3], "enabled", false, Boolean.class);
        Assert.assertEquals("Time tracking is not enabled for project Alpha", errorText(CommandUtil.parse("work 1d2h30m fixed the crash", context)));
        Entity[] q = trackedProject();
        PrimitiveAssociationSemantics.set(q[0], "name", "Beta", String.class);
        PrimitiveAssociationSemantics.set(q[3], "enabled", false, Boolean.class);
        // With two disabled projects selected the names are listed in an order the test does not
        // fix, so either order is accepted.
        context.setSelectedIssues(Arrays.asList(p[4], q[4]));
        String both = errorText(CommandUtil.parse("work 2h", context));
        Assert.assertTrue(both, both.equals("Time tracking is not enabled for projects Alpha, Beta") || both.equals("Time tracking is not enabled for projects Beta, Alpha"));
        try {
          // Running the executor on an issue whose project has tracking off throws, and the check
          // below confirms no work item was left on the issue.
          executor.execute(p[4]);
          Assert.fail();
        } catch (LogicException expected) {
        }
        Assert.assertTrue(QueryOperations.isEmpty(TimeTrackingProjectService.getIssueWorkItems(p[4])));
      }
    });
  }

  /**
   * Returns the text of the first cell marked as an error, or null when the parse produced none.
   */
  private static String errorText(ICommandList commands) {
    for (ICell cell : commands.getCells()) {
      if (cell.isError()) {
        return cell.getText();
      }
    }
    return null;
  }

  /**
   * Spent time on a subtask is added to its parent's, also when the recount job rebuilds it, and
   * may not take the parent's below zero.
   */
  @Test
  public void subtaskSpentTimeAddsUpInTheParent() {
    // The child gets the same raw defaults as the issue from trackedProject before it is linked as
    // a subtask of that issue.
    inAbortedSession(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        TransientStoreSession session = DnqUtils.getCurrentTransientSession();
        Entity[] p = trackedProject();
        Entity parent = p[4];
        Entity child = session.newEntity("Issue");
        AggregationAssociationSemantics.setManyToOne(p[0], "issues", "project", child);
        PrimitiveAssociationSemantics.set(child, "votes", 0, Integer.class);
        PrimitiveAssociationSemantics.set(child, "deleted", false, Boolean.class);
        Entity subtask = ((IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux")).getSubtask();
        ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(subtask, "IssueLinkPrototype")).link(parent, child, subtask);
        // 30 minutes on the parent and 60 on the child give the child 60 and the parent 30 + 60 =
        // 90, both after the flush and again after the recount job.
        PrimitiveAssociationSemantics.set(IssueWorkItemImpl.constructor(parent, null), "duration", 30, Integer.class);
        PrimitiveAssociationSemantics.set(IssueWorkItemImpl.constructor(child, null), "duration", 60, Integer.class);
        session.flush();
        PeriodFieldType type = (PeriodFieldType) ServiceLocator.getBean("periodFieldType");
        Assert.assertEquals(Integer.valueOf(60), type.getValueInMinutes(child, p[1]));
        Assert.assertEquals(Integer.valueOf(90), type.getValueInMinutes(parent, p[1]));
        new RecalculateSpendTimeFieldForIssues(p[2]).run();
        Assert.assertEquals(Integer.valueOf(60), type.getValueInMinutes(child, p[1]));
        Assert.assertEquals(Integer.valueOf(90), type.getValueInMinutes(parent, p[1]));
        // a parent total below zero is refused
        PrimitiveAssociationSemantics.set(p[0], "shortName", "ALPHA", String.class);
        PrimitiveAssociationSemantics.set(parent, "numberInProject", 1L, Long.class);
        // With the parent at 10, dropping the child from 60 to 0 would take the parent to 10 - 60
        // = -50, so the change is refused with LimitArgumentException.
        type.setValueInMinutes(parent, p[1], 10);
        try {
          type.setValueInMinutes(child, p[1], 0);
          Assert.fail();
        } catch (LimitArgumentException expected) {
          Assert.assertTrue(expected.getMessage(), expected.getMessage().contains("ALPHA-1"));
        }
      }
    });
  }

  /**
   * A subtask's spent time changed twice before a flush reaches its parent once, as its last value.
   */
  @Test
  public void subtaskSpentTimeChangedTwiceInOneTransactionCountsOnce() {
    inAbortedSession(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity[] p = trackedProject();
        Entity child = DnqUtils.getCurrentTransientSession().newEntity("Issue");
        AggregationAssociationSemantics.setManyToOne(p[0], "issues", "project", child);
        Entity subtask = ((IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux")).getSubtask();
        ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(subtask, "IssueLinkPrototype")).link(p[4], child, subtask);
        // The subtask link is flushed first, so the two changes below are the only pending changes
        // before the parent is read.
        DnqUtils.getCurrentTransientSession().flush();
        PeriodFieldType type = (PeriodFieldType) ServiceLocator.getBean("periodFieldType");
        // If both changes reached the parent it would hold 60 + 90 = 150; only the last value, 90,
        // is counted.
        type.setValueInMinutes(child, p[1], 60);
        type.setValueInMinutes(child, p[1], 90);
        Assert.assertEquals(Integer.valueOf(90), type.getValueInMinutes(p[4], p[1]));
      }
    });
  }

  /**
   * A subtask's estimate goes to the parent only while the parent's estimate is the sum of its
   * subtasks' estimates.
   */
  @Test
  public void subtaskEstimateReachesAParentThatFollowsItsSubtasks() {
    inAbortedSession(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        TransientStoreSession session = DnqUtils.getCurrentTransientSession();
        Entity[] p = trackedProject();
        Entity estimate = session.newEntity("CustomFieldPrototype");
        PrimitiveAssociationSemantics.set(estimate, "id", "estimateTest", String.class);
        PrimitiveAssociationSemantics.set(estimate, "name", "Estimate", String.class);
        PrimitiveAssociationSemantics.set(estimate, "typeName", PeriodFieldType.class.getName(), String.class);
        // A second period field is made the project's estimate, so this test works on the estimate
        // rather than on the spent time.
        DirectedAssociationSemantics.setToOne(p[3], "estimate", PeriodProjectCustomFieldImpl.constructor(p[0], estimate));
        Entity parent = p[4];
        Entity child = session.newEntity("Issue");
        AggregationAssociationSemantics.setManyToOne(p[0], "issues", "project", child);
        PrimitiveAssociationSemantics.set(child, "votes", 0, Integer.class);
        PrimitiveAssociationSemantics.set(child, "deleted", false, Boolean.class);
        Entity subtask = ((IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux")).getSubtask();
        ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(subtask, "IssueLinkPrototype")).link(parent, child, subtask);
        session.flush();
        PeriodFieldType type = (PeriodFieldType) ServiceLocator.getBean("periodFieldType");
        // While the parent has no estimate of its own it follows its only subtask: 120, then 180
        // after the change.
        type.setValueInMinutes(child, estimate, 120);
        session.flush();
        Assert.assertEquals(Integer.valueOf(120), type.getValueInMinutes(parent, estimate));
        type.setValueInMinutes(child, estimate, 180);
        session.flush();
        Assert.assertEquals(Integer.valueOf(180), type.getValueInMinutes(parent, estimate));
        // Setting the parent to 200 breaks the rule that its estimate is the sum of its subtasks'
        // (180), so the child's later change to 60 leaves the parent at 200.
        type.setValueInMinutes(parent, estimate, 200);
        session.flush();
        type.setValueInMinutes(child, estimate, 60);
        session.flush();
        Assert.assertEquals(Integer.valueOf(200), type.getValueInMinutes(parent, estimate));
      }
    });
  }

  /**
   * Work type names are trimmed and checked; new project settings take the types marked to attach
   * by default, and a reset brings them back to those.
   */
  @Test
  public void workTypesAreCheckedAndAttachedByDefault() {
    // A name that is blank after trimming and a name with an angle bracket are both refused at the
    // flush, each in its own aborted session.
    for (final String bad : new String[]{"   ", "a<b"}) {
      inAbortedSession(new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          WorkItemTypeImpl.constructor(bad);
          assertFlushRefused(bad);
        }
      });
    }
    inAbortedSession(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The surrounding spaces are trimmed from the stored name, which the flush makes visible
        // below.
        Entity review = WorkItemTypeImpl.constructor("  Review ");
        PrimitiveAssociationSemantics.set(review, "autoAttached", true, Boolean.class);
        Entity meeting = WorkItemTypeImpl.constructor("Meeting");
        DnqUtils.getCurrentTransientSession().flush();
        Assert.assertEquals("Review", PrimitiveAssociationSemantics.get(review, "name", String.class, null));
        Entity tts = trackedProject()[3];
        // the types marked to attach by default: Review and those the program's start made
        Set<Entity> attached = new HashSet<Entity>(Sequence.fromIterable(QueryOperations.query(null, "WorkItemType", new PropertyEqual("autoAttached", true))).toListSequence());
        // The types marked to attach by default are read straight from the store and compared with
        // the settings that trackedProject just made, so the test does not depend on how many such
        // types the start made.
        Assert.assertTrue(attached.contains(review) && !attached.contains(meeting));
        Assert.assertEquals(attached, new HashSet<Entity>(Sequence.fromIterable(AssociationSemantics.getToMany(tts, "workItemTypes")).toListSequence()));
        // Adding Meeting by hand and then resetting must leave exactly the marked types again.
        UndirectedAssociationSemantics.createManyToMany(tts, "workItemTypes", "usages", meeting);
        ((TimeTrackingSettingsImpl) DnqUtils.getPersistentClassInstance(tts, "TimeTrackingSettings")).resetWorkItemTypes(tts);
        Assert.assertEquals(attached, new HashSet<Entity>(Sequence.fromIterable(AssociationSemantics.getToMany(tts, "workItemTypes")).toListSequence()));
      }
    });
  }

  /**
   * An estimate is shown with the part of it left, or with the time spent beyond it.
   */
  @Test
  public void estimateIsShownAgainstTheSpentTime() {
    inAbortedSession(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The constructor text is what is shown when there is no estimate.
        EstimationFieldValueRenderer renderer = new EstimationFieldValueRenderer("No estimate");
        // An estimate of 120 with 30 spent leaves 90, printed as 1h30m; 180 spent is 60 past the
        // estimate, printed as 1h overdue with the overdue icon class.
        String left = renderer.renderEstimationWithSpentTime(120, 30);
        Assert.assertTrue(left, left.contains("1h30m left out of 2h") && left.contains("background-position: 0 -63px") && left.contains(">2h"));
        String overdue = renderer.renderEstimationWithSpentTime(120, 180);
        Assert.assertTrue(overdue, overdue.contains("1h overdue out of 2h") && overdue.contains("ttrack-progress-ico-overdue"));
        Assert.assertEquals("No estimate", renderer.renderEstimationWithSpentTime(null, 30));
      }
    });
  }

  /**
   * The time tracking API answers through its own checks: the schedule and work types are for
   * administrators, a project's settings for readers of its work items; a work type in the path is
   * found by its id, and the id of anything else is not found.
   */
  @Test
  public void timeTrackingApiRefusesAnonymousCalls() throws Exception {
    // Runs outside any session and signed in as nobody: the schedule answers 403 with an
    // administrator message in its error body.
    HttpURLConnection schedule = ProgramServer.get("/rest/admin/timetracking");
    Assert.assertEquals(403, schedule.getResponseCode());
    Assert.assertTrue(read(schedule.getErrorStream()).contains("<error>You must be administrator.</error>"));
    HttpURLConnection project = ProgramServer.get("/rest/admin/project/P/timetracking");
    Assert.assertEquals(403, project.getResponseCode());
    Assert.assertTrue(read(project.getErrorStream()).contains("<error>You have no permission to read work item.</error>"));
    final String[] ids = new String[1];
    // The work type is committed through _Txn rather than created in an aborted session, so the
    // REST call below can find it by its id.
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ids[0] = WorkItemTypeImpl.constructor("Support").getId().toString();
      }
    });
    // An existing work type id still gets 403, not 404: the type is found, then the administrator
    // check refuses the call.
    HttpURLConnection type = ProgramServer.get("/rest/admin/timetracking/worktype/" + ids[0]);
    Assert.assertEquals(403, type.getResponseCode());
    Assert.assertTrue(read(type.getErrorStream()).contains("<error>You must be administrator.</error>"));
    // The id of the subtask link type belongs to another kind of entity, so the work type path
    // answers 404 for it.
    Assert.assertEquals(404, ProgramServer.get("/rest/admin/timetracking/worktype/" + subtaskLinkId()).getResponseCode());
  }

  private static String subtaskLinkId() {
    // Reads the id inside its own transaction and returns it as text for the REST path.
    return _Txn.eval(new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        return ((IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux")).getSubtask().getId().toString();
      }
    });
  }

  private static String read(InputStream in) {
    // The delimiter matches only the start of input, so next returns the whole stream as one
    // token.
    return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
  }
}
