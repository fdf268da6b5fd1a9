/*
 * Builds one project with three issues whose creation times, resolution times and change-event
 * times are all set relative to D0, then checks the sprint burndown, the cumulative flow and the
 * link between sprints and versions against that data. The setup runs three transactions in a
 * fixed order: it creates the data, then resolves every issue, then redates every change event
 * from the issue property it stands for. The third transaction needs the events that the first two
 * produced. Each test goes through withSprint, which builds a board and a sprint in its own
 * session, hands the sprint to a check and aborts the session, so tests never see one another's
 * boards or sprints.
 */
package jetbrains.youtrack.agile.chart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;
import jetbrains.charisma.customfields.complex.common.BundleProjectCustomFieldImpl;
import jetbrains.charisma.customfields.complex.common.FieldBundleImpl;
import jetbrains.charisma.customfields.complex.state.SingleStateFieldType;
import jetbrains.charisma.customfields.complex.version.MultiVersionFieldType;
import jetbrains.charisma.event.PersistentEventImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.security.RoleImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.smartui.burndownReport.BurndownReportResult;
import jetbrains.charisma.smartui.cumulativeFlowReport.CumulativeFlowResult;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.smartui.report.ReportCalculator;
import jetbrains.charisma.smartui.report.ReportImpl;
import jetbrains.charisma.standalone.ProgramServer;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.chart.burndown.BurndownData;
import jetbrains.youtrack.agile.chart.burndown.CalculateBurndownJob;
import jetbrains.youtrack.agile.chart.cumulativeFlow.CalculateCumulativeFlowJob;
import jetbrains.youtrack.agile.chart.cumulativeFlow.CumulativeFlowData;
import jetbrains.youtrack.agile.common.persistence.AgileImpl;
import jetbrains.youtrack.agile.sprint.persistent.SprintImpl;
import jetbrains.mps.internal.collections.runtime.Sequence;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sprint charts as the chart page gets them (its report, calculated as the report job
 * does), on known data: three issues of sprint "Sprint 1", all open a day before the sprint; one
 * is fixed half a day before the sprint starts, one on its second day and one on its third. The
 * burndown reads each day's state from the issues' history and the cumulative flow from their
 * change events, so the changes are committed one after the other (rules off for this thread, as
 * an import stores issues) and the events are dated as the changes. Also the sprint versions.
 * No user can hold a seat without a licence: the board's creator, who owns the charts, is an
 * imported (banned) user with the rights to read issues and update the project.
 */
public class SprintChartsTest {
  /**
   * Milliseconds in one day. The offsets used below follow from it: DAY / 2 is 12 hours, DAY / 4
   * is 6 hours and 3 * DAY + DAY / 2 is 84 hours.
   */
  private static final long DAY = 24 * 3600 * 1000L;
  /**
   * Midnight ten days ago in the program's default zone (the chart owner has none of his own); the
   * sprint runs from noon of that day to noon three days later.
   */
  private static final long D0 = new DateTime(DateTimeZone.forOffsetMillis(TimeZone.getDefault().getOffset(System.currentTimeMillis()))).withTimeAtStartOfDay().minusDays(10).getMillis();

  /**
   * Runs once before every test. The server and its beans must exist before the rule engine bean
   * is fetched, and rules stay ignored on this thread until all three transactions have committed.
   */
  @BeforeClass
  public static void start() throws Exception {
    ProgramServer.startWithBeans();
    ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
    // Duplicate processing is off while the issues are written property by property, and it is
    // switched back on only at the end of start.
    IssueImpl.setDuplicatesProcessingEnabled(false);
    // First transaction: the project, its state and version bundles, the three open issues and the
    // chart owner. It commits before the second transaction, so the move to Fixed is a separate,
    // later change in each issue's history.
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity project = DnqUtils.getCurrentTransientSession().newEntity("Project");
        PrimitiveAssociationSemantics.set(project, "name", "Sprints", String.class);
        PrimitiveAssociationSemantics.set(project, "shortName", "SP", String.class);
        // Fixed is created before Open in the bundle. The cumulative flow test expects the column
        // names Fixed then Open, even though withSprint creates the Open column first.
        Entity states = bundle(stateType().createBundle("Sprint states"), stateType().getProjectCustomField(project, statePrototype()), "Fixed", "Open");
        PrimitiveAssociationSemantics.set(element(states, "Fixed"), "isResolved", true, Boolean.class);
        // the field's default state is one of its bundle's
        Entity stateField = stateType().getProjectCustomField(project, statePrototype());
        ((BundleProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(stateField, "BundleProjectCustomField")).setDefaultValues(Arrays.asList(element(states, "Open")), stateField);
        // The version bundle holds a single element, Sprint 1, and every issue gets it. This is
        // the same name that withSprint gives the sprint as its versionName.
        Entity versions = bundle(versionType().createBundle("Sprint versions"), versionType().getProjectCustomField(project, versionPrototype()), "Sprint 1");
        // Makes task 0, task 1 and task 2. The second transaction reads these summaries back to
        // choose each resolution time.
        for (int i = 0; i < 3; i++) {
          Entity issue = DnqUtils.getCurrentTransientSession().newEntity("Issue");
          DirectedAssociationSemantics.setToOne(issue, "project", project);
          PrimitiveAssociationSemantics.set(issue, "summary", "task " + i, String.class);
          DirectedAssociationSemantics.setToOne(issue, "reporter", UserImpl.findUser("root"));
          stateType().setValue(issue, statePrototype(), element(states, "Open"));
          versionType().setValue(issue, versionPrototype(), Arrays.asList(element(versions, "Sprint 1")));
          // Each issue is created at D0 - 24h, which is midnight eleven days ago. That is before
          // the first sample of either chart.
          edit(issue, "created", D0 - DAY);
        }
        // The login owner is looked up again in withSprint and in both job tests, so it must stay
        // in step with those lookups.
        Entity user = UserImpl.constructor("owner", true);
        Entity role = DnqUtils.getCurrentTransientSession().newEntity("Role");
        DirectedAssociationSemantics.createToMany(role, "permissions", RoleImpl.toDeprecated(Permission.READ_ISSUE));
        DirectedAssociationSemantics.createToMany(role, "permissions", RoleImpl.toDeprecated(Permission.UPDATE_PROJECT));
        Entity userRole = DnqUtils.getCurrentTransientSession().newEntity("UserRole");
        DirectedAssociationSemantics.setToOne(userRole, "role", role);
        // The role reaches the user through a UserRole aggregated under userRoles. Only the role
        // link is set on it.
        AggregationAssociationSemantics.setManyToOne(user, "userRoles", "user", userRole);
      }
    });
    // Second transaction: sets every issue to Fixed and stamps its resolved time according to its
    // summary.
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Fixed is looked up again from the stored project SP, because the entities held in the
        // first closure are out of scope here.
        Entity fixed = element(AssociationSemantics.getToOne(stateType().getProjectCustomField(ProjectImpl.findProject("SP"), statePrototype()), "bundle"), "Fixed");
        for (Entity issue : QueryOperations.queryGetAll("Issue")) {
          // the other fields the new project was given take their default values, as a new issue
          for (Entity field : AssociationSemantics.getToMany(AssociationSemantics.getToOne(issue, "project"), "fields")) {
            Entity prototype = AssociationSemantics.getToOne(field, "prototype");
            // State and Fix versions already hold the values set above, so they are skipped. Every
            // other field of the project gets its default values.
            if (!(prototype.equals(statePrototype()) || prototype.equals(versionPrototype()))) {
              ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).setValues(issue, ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getDefaultValues(field), prototype);
            }
          }
          String summary = PrimitiveAssociationSemantics.get(issue, "summary", String.class, null);
          stateType().setValue(issue, statePrototype(), fixed);
          // The resolution times, traced: task 0 at D0 - 12h, which is before the sprint starts at
          // D0 + 12h; task 1 at D0 + 30h; task 2 at D0 + 54h.
          edit(issue, "resolved", summary.equals("task 0") ? D0 - DAY / 2 : summary.equals("task 1") ? D0 + DAY + DAY / 4 : D0 + 2 * DAY + DAY / 4);
        }
      }
    });
    // the change events of the state were recorded now: they are dated as the changes above
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      // Third transaction: every PersistentEvent gets the timestamp of the issue change it
      // records, in place of the time it was committed.
      public void invoke() {
        for (Entity event : QueryOperations.queryGetAll("PersistentEvent")) {
          // Each event reaches its issue through the target association named for Issue.
          Entity issue = event.getLink(PersistentEventImpl.getTargetAssociationName("Issue"));
          // An event with no memberName is treated as the creation and takes the created time. Any
          // other event takes the resolved time, so for task 1 it becomes D0 + 30h.
          String change = PrimitiveAssociationSemantics.get(event, "memberName", String.class, null) == null ? "created" : "resolved";
          PrimitiveAssociationSemantics.set(event, "timestamp", PrimitiveAssociationSemantics.get(issue, change, Long.class, null), Long.class);
        }
      }
    });
    ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
    // Restored only after all three transactions have committed. The prefix trees are initialised
    // last, once the issues are stored.
    IssueImpl.setDuplicatesProcessingEnabled(true);
    ((PrefixTrees) ServiceLocator.getBean("prefixTrees")).init();
  }

  /**
   * Fetches the bean on every call, so this helper works only after start has run startWithBeans.
   */
  private static SingleStateFieldType stateType() {
    return (SingleStateFieldType) ServiceLocator.getBean("stateFieldType");
  }

  /**
   * The State prototype, used by the issues, by the project field and by the board, so that all of
   * them refer to the same field of project SP.
   */
  private static Entity statePrototype() {
    return stateType().getPrototype("State");
  }

  private static MultiVersionFieldType versionType() {
    return (MultiVersionFieldType) ServiceLocator.getBean("multiVersionFieldType");
  }

  /**
   * The Fix versions prototype. The board's versionPrototype and the issues' sprint version both
   * use it.
   */
  private static Entity versionPrototype() {
    return versionType().getPrototype("Fix versions");
  }

  /**
   * Attaches the bundle to the project field first, then creates the elements in the order given,
   * and returns the bundle so callers can look elements up in it.
   */
  private static Entity bundle(Entity bundle, Entity projectField, String... elements) {
    DirectedAssociationSemantics.setToOne(projectField, "bundle", bundle);
    for (String name : elements) {
      ((FieldBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "FieldBundle")).createElement(name, bundle);
    }
    return bundle;
  }

  /**
   * Linear search by exact, case-sensitive name. It returns the first match, or null when no
   * element has that name.
   */
  private static Entity element(Entity bundle, String name) {
    for (Object element : ((FieldBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "FieldBundle")).getElements(bundle)) {
      if (name.equals(PrimitiveAssociationSemantics.get(element, "name", String.class, null))) {
        return (Entity) element;
      }
    }
    return null;
  }

  /**
   * Sets a property and the update time, as an edit of the issue does.
   */
  private static void edit(Entity issue, String property, long at) {
    // Both properties get the same instant. The events are later redated from created or resolved,
    // never from updated.
    PrimitiveAssociationSemantics.set(issue, property, at, Long.class);
    PrimitiveAssociationSemantics.set(issue, "updated", at, Long.class);
  }

  /**
   * Runs the check with sprint "Sprint 1" of a board over the project's state field (columns Open
   * and Fixed, no query), in a session that is then aborted.
   */
  private static void withSprint(_FunctionTypes._void_P1_E0<Entity> check) {
    // The board, its columns and its sprint are created only in this session. Because the session
    // is aborted, they never reach the store, and every test starts from the same stored issues.
    TransientStoreSession session = DnqUtils.beginTransientSession("charts");
    PrincipalManager principals = (PrincipalManager) ServiceLocator.getBean("principalManager");
    try {
      // The charts are computed as owner. The principal is unset in finally, before the abort,
      // even when the check throws.
      principals.setTemporaryServerPrincipal(UserImpl.findUser("owner"));
      Entity agile = session.newEntity("Agile");
      AgileImpl boards = (AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile");
      PrimitiveAssociationSemantics.set(agile, "name", "Board", String.class);
      DirectedAssociationSemantics.setToOne(agile, "creator", UserImpl.findUser("owner"));
      DirectedAssociationSemantics.createToMany(agile, "projects", ProjectImpl.findProject("SP"));
      DirectedAssociationSemantics.setToOne(agile, "statePrototype", statePrototype());
      DirectedAssociationSemantics.setToOne(agile, "versionPrototype", versionPrototype());
      // Columns are created Open then Fixed, and no ordinal is set here.
      boards.getOrCreateColumn("Open", agile);
      boards.getOrCreateColumn("Fixed", agile);
      Entity sprint = session.newEntity("Sprint");
      DirectedAssociationSemantics.setToOne(sprint, "agile", agile);
      PrimitiveAssociationSemantics.set(sprint, "versionName", "Sprint 1", String.class);
      // The sprint starts at D0 + 12h. Burndown samples are keyed by midnight, while cumulative
      // flow samples are keyed by this time of day.
      PrimitiveAssociationSemantics.set(sprint, "start", D0 + DAY / 2, Long.class);
      // The finish is at D0 + 84h, so both charts have four daily samples and the last one falls
      // on the finish day.
      PrimitiveAssociationSemantics.set(sprint, "finish", D0 + 3 * DAY + DAY / 2, Long.class);
      check.invoke(sprint);
    } finally {
      principals.unsetTemporaryServerPrincipal();
      TransientStoreUtil.abort(session);
    }
  }

  /**
   * The chart's data, calculated as the report job does.
   */
  private static Object data(Entity report) {
    // Checked exceptions from the calculation are wrapped in RuntimeException, because the check
    // closures' invoke methods declare no checked exceptions.
    try {
      return ((ReportImpl) DnqUtils.getPersistentClassInstance(report, "Report")).getData(new ReportCalculator(report), report);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * The burndown (sprint with a version): with no estimation field each issue is one task, the
   * one fixed before the sprint is left out, and a day's value is what is still open at its end.
   * The ideal line runs from that total to zero at the sprint's end.
   */
  @Test
  public void burndownCountsTheTasksLeftEachDay() {
    withSprint(new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity sprint) {
        // With no type given, getReport yields the burndown report, as the cast here shows.
        BurndownReportResult result = (BurndownReportResult) data(new ChartSubresource(sprint).getReport(null, null));
        Assert.assertEquals("Remaining tasks", result.getYLabel());
        // One key per calendar day of the sprint, each at midnight: D0, D0 + 24h, D0 + 48h and D0
        // + 72h.
        Assert.assertEquals(Arrays.asList(D0, D0 + DAY, D0 + 2 * DAY, D0 + 3 * DAY), new ArrayList<Long>(result.getSamples().keySet()));
        // Each value is counted at the end of its day. For key D0 (end D0 + 24h), tasks 1 and 2
        // are open, giving 2. For key D0 + 24h (end D0 + 48h), task 1 is fixed, giving 1. For key
        // D0 + 48h (end D0 + 72h), task 2 is fixed too, giving 0.
        Assert.assertEquals(Arrays.asList(2f, 1f, 0f, 0f), new ArrayList<Float>(result.getSamples().values()));
        // The ideal line starts at 2, not 3, because task 0 was fixed at D0 - 12h, before the
        // sprint began.
        Assert.assertEquals(2f, result.getIdealBurndown().get(D0), 0f);
        Assert.assertEquals(0f, result.getIdealBurndown().get(D0 + 3 * DAY), 0f);
      }
    });
  }

  /**
   * A new sprint adds its version to the board projects' version bundle, released at the
   * sprint's finish; renaming the sprint renames the version, and archiving it archives the
   * version.
   */
  @Test
  public void sprintsAreVersionsOfTheBoardProjects() {
    withSprint(new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity first) {
        Entity agile = AssociationSemantics.getToOne(first, "agile");
        // createSprint takes the name, start, finish and board. Here it makes Sprint 2, running
        // from D0 to D0 + 14 days.
        Entity sprint = ((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).createSprint("Sprint 2", D0, D0 + 14 * DAY, agile);
        SprintImpl sprints = (SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint");
        Entity version = element(AssociationSemantics.getToOne(versionType().getProjectCustomField(ProjectImpl.findProject("SP"), versionPrototype()), "bundle"), "Sprint 2");
        // The sprint's versions are exactly the one bundle element named Sprint 2 in project SP's
        // Fix versions bundle.
        Assert.assertEquals(Arrays.asList(version), Sequence.fromIterable(sprints.getVersions(sprint)).toListSequence());
        Assert.assertEquals(D0 + 14 * DAY, (long) PrimitiveAssociationSemantics.get(version, "releaseDate", Long.class, null));
        // updateSprint takes start, finish and name, in that order. The finish moves to D0 + 7
        // days, but only the rename is checked here.
        sprints.updateSprint(D0, D0 + 7 * DAY, "Sprint Two", sprint);
        Assert.assertEquals("Sprint Two", PrimitiveAssociationSemantics.get(version, "name", String.class, null));
        Assert.assertFalse(sprints.isArchived(sprint));
        sprints.setArchived(true, sprint);
        Assert.assertTrue(sprints.isArchived(sprint));
      }
    });
  }

  /**
   * The cumulative flow (a sprint's chart of this type): each day counts the issues in each
   * visible column, in the columns' order, at its end.
   */
  @Test
  public void cumulativeFlowCountsTheIssuesInEachColumnEachDay() {
    withSprint(new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity sprint) {
        // The type string cumulativeFlow selects the cumulative flow report in place of the
        // burndown.
        CumulativeFlowResult result = (CumulativeFlowResult) data(new ChartSubresource(sprint).getReport("cumulativeFlow", null));
        Assert.assertEquals(Arrays.asList("Fixed", "Open"), result.getColumnNames());
        // days keyed by the sprint's start time on each day
        Assert.assertEquals(Arrays.asList(D0 + DAY / 2, D0 + DAY + DAY / 2, D0 + 2 * DAY + DAY / 2, D0 + 3 * DAY + DAY / 2), new ArrayList<Long>(result.getSamples().keySet()));
        // Each list is [Fixed, Open], counted at the keyed instant. At D0 + 12h only task 0 is
        // Fixed, giving [1, 2]. At D0 + 36h task 1, fixed at D0 + 30h, is added, giving [2, 1].
        // From D0 + 60h on, task 2, fixed at D0 + 54h, is also Fixed, giving [3, 0].
        Assert.assertEquals(Arrays.asList(Arrays.asList(1, 2), Arrays.asList(2, 1), Arrays.asList(3, 0), Arrays.asList(3, 0)), new ArrayList<List<Integer>>(result.getSamples().values()));
      }
    });
  }

  /**
   * The board's burndown job, for a sprint that starts in the evening of the day an issue was
   * fixed: that issue counts in the total and is burnt down too, so the chart reaches zero.
   */
  @Test
  public void burndownJobReachesZeroWhenAnIssueIsFixedOnTheSprintsFirstDay() {
    withSprint(new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity sprint) {
        // The start becomes D0 - 6h, which is 18:00 on the day before D0. Task 0 was fixed at noon
        // that same day, six hours before this start.
        PrimitiveAssociationSemantics.set(sprint, "start", D0 - DAY / 4, Long.class);
        Entity burndown = DnqUtils.getCurrentTransientSession().newEntity("Burndown");
        DirectedAssociationSemantics.setToOne(burndown, "sprint", sprint);
        BurndownData.Result result = new CalculateBurndownJob(burndown, UserImpl.findUser("owner"), null).calculate();
        // Only the last day, key D0 + 72h, is checked; the finish is still D0 + 84h.
        Assert.assertEquals(0f, result.getSamples().get(D0 + 3 * DAY), 0f);
      }
    });
  }

  /**
   * The board's cumulative flow job, for a sprint with a start and no finish: its days run from
   * its start.
   */
  @Test
  public void cumulativeFlowJobOfASprintWithoutFinishStartsAtItsStart() {
    withSprint(new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity sprint) {
        // Removing the finish leaves the sprint with a start only.
        PrimitiveAssociationSemantics.set(sprint, "finish", null, Long.class);
        // withSprint sets no stateField on the board, so here it is linked to project SP's state
        // field before the job runs.
        DirectedAssociationSemantics.setToOne(AssociationSemantics.getToOne(sprint, "agile"), "stateField", stateType().getProjectCustomField(ProjectImpl.findProject("SP"), statePrototype()));
        Entity cumulativeFlow = DnqUtils.getCurrentTransientSession().newEntity("CumulativeFlow");
        DirectedAssociationSemantics.setToOne(cumulativeFlow, "sprint", sprint);
        CumulativeFlowData.Result result = new CalculateCumulativeFlowJob(cumulativeFlow, UserImpl.findUser("owner"), null, new ArrayList<Entity>()).calculate();
        // The first key equals the sprint's start, D0 + 12h. It is read from the map's iteration
        // order.
        Assert.assertEquals(D0 + DAY / 2, (long) result.getSamples().keySet().iterator().next());
      }
    });
  }
}
