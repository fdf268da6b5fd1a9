/*
 * Builds a small store of projects and issues, then checks how report entities are calculated by
 * the background job and what data they end up with. The setup stores two projects and three
 * issues with rules and duplicate processing switched off. It then gives each issue its project's
 * default field values and marks one issue Fixed, each in its own transaction. Each test builds a
 * report through `calculate`, which saves it for the "owner" user, reads its data to start the job
 * and polls until the state leaves CALCULATING. The tests then read the state, the data bean or
 * the saved data, each in a fresh transaction.
 */
package jetbrains.charisma.smartui.report;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import jetbrains.charisma.customfields.complex.common.FieldBundleImpl;
import jetbrains.charisma.customfields.complex.state.SingleStateFieldType;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.security.RoleImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.smartui.matrixReport.Column;
import jetbrains.charisma.smartui.matrixReport.IssueReportImpl;
import jetbrains.charisma.smartui.report.flatDistribution.FlatDistributionData;
import jetbrains.charisma.smartui.report.flatDistribution.FlatDistributionDataBean;
import jetbrains.charisma.smartui.report.flatDistribution.FlatDistributionReportImpl;
import jetbrains.charisma.smartui.report.interval.IntervalReportData;
import jetbrains.charisma.smartui.report.interval.ResolutionTimeReportImpl;
import jetbrains.charisma.smartui.report.rate.RateReportData;
import jetbrains.charisma.smartui.report.rate.ResolveRateReportImpl;
import jetbrains.charisma.standalone.ProgramServer;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Reports calculated by the report job on the report job processor, which the program
 * starts when a report's data is read while it is being calculated. No user holds a seat without a
 * licence, so the owner is an imported (banned) user, which the program saves without one.
 */
public class ReportJobTest {
  /**
   * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86400000.
   */
  private static final long DAY = 86400000L;
  /**
   * Taken once, before any issue is created, so every issue's `updated` time is at or after it;
   * the rate and resolution-time ranges start half a day before it.
   */
  private static long now;

  /**
   * Alpha with two issues, one of them resolved later, and Beta with one issue, stored as an
   * import does (rules and duplicate processing off for this thread).
   */
  @BeforeClass
  public static void start() throws Exception {
    // The server has to be up before any bean is fetched from the ServiceLocator below.
    ProgramServer.startWithBeans();
    now = System.currentTimeMillis();
    ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
    // Switched back on at the end of `start`, after the last transaction that stores issue data.
    IssueImpl.setDuplicatesProcessingEnabled(false);
    // Only the id leaves this transaction, so the later transaction that resolves the issue can
    // load it again in its own session.
    final EntityId resolved = _Txn.eval(new _FunctionTypes._return_P0_E0<EntityId>() {
      public EntityId invoke() {
        ((Entity) ServiceLocator.getBean("allUsersGroup")).getId();
        Entity alpha = project("Alpha", "AL");
        Entity beta = project("Beta", "BE");
        // The first Alpha issue is the one the third transaction sets to Fixed; the other two stay
        // unresolved.
        Entity fixed = issue(alpha);
        issue(alpha);
        issue(beta);
        // A role granting READ_ISSUE, linked to the owner through a UserRole in the owner's
        // `userRoles`, so the owner's reports have issues to read.
        Entity role = DnqUtils.getCurrentTransientSession().newEntity("Role");
        PrimitiveAssociationSemantics.set(role, "name", "Reader", String.class);
        DirectedAssociationSemantics.createToMany(role, "permissions", RoleImpl.toDeprecated(Permission.READ_ISSUE));
        Entity userRole = DnqUtils.getCurrentTransientSession().newEntity("UserRole");
        DirectedAssociationSemantics.setToOne(userRole, "role", role);
        Entity owner = UserImpl.constructor("owner", true);
        AggregationAssociationSemantics.setManyToOne(owner, "userRoles", "user", userRole);
        return fixed.getId();
      }
    });
    // Runs after the issues are committed, so the query finds all three; for every field of an
    // issue's own project, the field's default values are written to the issue through its
    // prototype.
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // the default values of the fields the new projects were given, as a new issue takes them
        for (Entity issue : QueryOperations.queryGetAll("Issue")) {
          for (Entity field : AssociationSemantics.getToMany(AssociationSemantics.getToOne(issue, "project"), "fields")) {
            Entity prototype = AssociationSemantics.getToOne(field, "prototype");
            ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).setValues(issue, ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getDefaultValues(field), prototype);
          }
        }
      }
    });
    // Loads the saved issue by id in a fresh session.
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // resolved as the state field resolves an issue
        Entity issue = DnqUtils.getCurrentTransientSession().getEntity(resolved);
        SingleStateFieldType states = (SingleStateFieldType) ServiceLocator.getBean("stateFieldType");
        // The value bundle of the State field as set up in this issue's project.
        Entity bundle = AssociationSemantics.getToOne(states.getProjectCustomField(AssociationSemantics.getToOne(issue, "project"), states.getPrototype("State")), "bundle");
        // Every element of the bundle is checked, and any one named "Fixed" becomes the issue's
        // state; if none has that name the issue stays unresolved and the rate test would read
        // "[0]".
        for (Object state : ((FieldBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "FieldBundle")).getElements(bundle)) {
          if ("Fixed".equals(PrimitiveAssociationSemantics.get(state, "name", String.class, null))) {
            states.setValue(issue, states.getPrototype("State"), (Entity) state);
          }
        }
      }
    });
    ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
    // Restores the flag switched off at the start, so tests run with duplicate processing on.
    IssueImpl.setDuplicatesProcessingEnabled(true);
    ((PrefixTrees) ServiceLocator.getBean("prefixTrees")).init();
  }

  /**
   * Flat distribution: issues counted per project; reading the data of the report being
   * calculated starts the job, and once it is READY its data is the report's bean.
   */
  @Test
  public void flatDistributionIsCalculatedByTheReportJob() throws Exception {
    // With the axis on the project field, each x column is a project and its size is that
    // project's issue count.
    EntityId report = calculate(new _FunctionTypes._return_P0_E0<Entity>() {
      public Entity invoke() {
        Entity report = FlatDistributionReportImpl.constructor();
        Entity axis = AssociationSemantics.getToOne(report, "xReportAxis");
        ((AbstractReportAxisImpl) DnqUtils.getPersistentClassInstance(axis, "AbstractReportAxis")).setField(PredefinedField.PROJECT, axis);
        return report;
      }
    });
    // Read after the job ended in READY, so the bean is the calculated data and not an error.
    Assert.assertTrue(dataBean(report) instanceof FlatDistributionDataBean);
    FlatDistributionData data = (FlatDistributionData) savedData(report);
    // A LinkedHashMap keeps the columns in report order, with the display name mapped to the
    // column size.
    Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
    for (Column x : data.getXColumns()) {
      counts.put(x.getDisplayName(), x.getSize());
    }
    // Alpha has two issues and Beta one, as stored in `start`.
    Assert.assertEquals(2, (int) counts.get("Alpha"));
    Assert.assertEquals(1, (int) counts.get("Beta"));
  }

  /**
   * Resolve rate, from the issues' history: today one issue resolved (positive) against
   * three created (negative); the range has no end (an unset end is none, not 1970).
   */
  @Test
  public void resolveRateCountsResolvedAndCreatedIssues() throws Exception {
    EntityId report = calculate(new _FunctionTypes._return_P0_E0<Entity>() {
      public Entity invoke() {
        Entity report = ResolveRateReportImpl.constructor();
        // Starts twelve hours before `now`, which is before every issue's creation, so all three
        // issues fall in the first period.
        DirectedAssociationSemantics.setToOne(report, "range", FixedTimeRangeImpl.constructor(now - DAY / 2, null));
        return report;
      }
    });
    RateReportData data = (RateReportData) savedData(report);
    // Each series prints as one period: one resolution ("[1]") against three creations ("[3]").
    Assert.assertEquals("[1] [3]", Arrays.toString(data.getPositiveSeries()) + " " + Arrays.toString(data.getNegativeSeries()));
  }

  /**
   * Resolution time, from the issues' history: today three issues' lifetimes, one of them
   * ended by its resolution.
   */
  @Test
  public void resolutionTimeCountsIssuesResolvedAndOpen() throws Exception {
    EntityId report = calculate(new _FunctionTypes._return_P0_E0<Entity>() {
      public Entity invoke() {
        Entity report = ResolutionTimeReportImpl.constructor();
        // Runs from half a day before `now` to a day after it, with window size 0.
        DirectedAssociationSemantics.setToOne(report, "range", FixedTimeRangeImpl.constructor(now - DAY / 2, now + DAY));
        PrimitiveAssociationSemantics.set(report, "windowSize", 0, Integer.class);
        return report;
      }
    });
    IntervalReportData data = (IntervalReportData) savedData(report);
    // Only the first tuple, the period starting at the range start, is checked.
    Tuples._8<Long, Long, Long, Long, Long, Long, Integer, Integer> today = data.asTupleSequence().iterator().next();
    Assert.assertEquals(now - DAY / 2, (long) today._0());
    // resolved, still open
    Assert.assertEquals(1, (int) today._6());
    Assert.assertEquals(2, (int) today._7());
    // This checks only that the three values `_1`, `_2` and `_3` do not increase and are not
    // negative, not what each one holds.
    Assert.assertTrue(today._1() >= today._2() && today._2() >= today._3() && today._3() >= 0);
  }

  /**
   * A calculation that fails (a distribution whose axes name no field) leaves the report in ERROR
   * with INTERNAL, and its data reads as that error.
   */
  @Test
  public void failedCalculationEndsInError() throws Exception {
    // The expected end state is passed as "ERROR", so `calculate` asserts that state instead of
    // READY.
    final EntityId report = calculate(new _FunctionTypes._return_P0_E0<Entity>() {
      public Entity invoke() {
        // Built without setting a field on either axis.
        return IssueReportImpl.constructor();
      }
    }, "ERROR");
    Assert.assertTrue(dataBean(report) instanceof ReportDataError);
    Assert.assertEquals("INTERNAL", _Txn.eval(new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        Entity r = DnqUtils.getCurrentTransientSession().getEntity(report);
        // The name of the enum constant the report's `error` link points to.
        return PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(r, "error"), "__ENUM_CONST_NAME__", String.class, null);
      }
    }));
  }

  /**
   * Edit: a new query sends a calculated report back to calculation, which the next read of
   * its data starts again; a new name alone keeps it calculated.
   */
  @Test
  public void editingTheQueryRecalculatesTheReport() throws Exception {
    final EntityId report = calculate(new _FunctionTypes._return_P0_E0<Entity>() {
      public Entity invoke() {
        Entity report = FlatDistributionReportImpl.constructor();
        Entity axis = AssociationSemantics.getToOne(report, "xReportAxis");
        ((AbstractReportAxisImpl) DnqUtils.getPersistentClassInstance(axis, "AbstractReportAxis")).setField(PredefinedField.PROJECT, axis);
        return report;
      }
    });
    // A name change alone leaves the state READY.
    edit(report, "name", "Renamed");
    Assert.assertEquals("READY", state(report));
    // The state reads CALCULATING as soon as this transaction commits, before any data is read
    // again.
    edit(report, "query", "project: Beta");
    Assert.assertEquals("CALCULATING", state(report));
    // the earlier data is still shown while the report is calculated again
    Assert.assertTrue(dataBean(report) instanceof FlatDistributionDataBean);
    // The same polling as in `calculate`: at most 300 × 100 ms = 30 seconds, after which the
    // assertion below fails if the report is still calculating.
    for (int i = 0; i < 300 && state(report).equals("CALCULATING"); i++) {
      Thread.sleep(100);
    }
    Assert.assertEquals("READY", state(report));
    FlatDistributionData data = (FlatDistributionData) savedData(report);
    Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
    for (Column x : data.getXColumns()) {
      counts.put(x.getDisplayName(), x.getSize());
    }
    // Only Beta's one issue matches the new query, so Alpha has no column at all.
    Assert.assertEquals("{Beta=1}", counts.toString());
  }

  /**
   * Sets one string property in its own transaction, so any state change it causes is visible to
   * the next read.
   */
  private static void edit(final EntityId report, final String property, final String value) {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        PrimitiveAssociationSemantics.set(DnqUtils.getCurrentTransientSession().getEntity(report), property, value, String.class);
      }
    });
  }

  /**
   * Most tests expect the job to end in READY.
   */
  private static EntityId calculate(final _FunctionTypes._return_P0_E0<Entity> make) throws Exception {
    return calculate(make, "READY");
  }

  /**
   * Saves the report made by the given code for the owner, reads its data (which starts the job)
   * and waits for the job to finish in the given state.
   */
  private static EntityId calculate(final _FunctionTypes._return_P0_E0<Entity> make, String endState) throws Exception {
    // The report is made, given its owner, name and query, and put into calculation all in one
    // transaction.
    EntityId report = _Txn.eval(new _FunctionTypes._return_P0_E0<EntityId>() {
      public EntityId invoke() {
        Entity report = make.invoke();
        DirectedAssociationSemantics.setToOne(report, "owner", UserImpl.findUser("owner"));
        PrimitiveAssociationSemantics.set(report, "name", "Report", String.class);
        // With the empty query every issue counts, so the flat distribution sees all three issues.
        PrimitiveAssociationSemantics.set(report, "query", "", String.class);
        ((ReportImpl) DnqUtils.getPersistentClassInstance(report, "Report")).calculate(report);
        return report.getId();
      }
    });
    // The result is discarded; reading the data of a report in calculation is what starts the job.
    dataBean(report);
    // Polls every 100 ms for at most 30 seconds; a job still running after that fails the
    // assertion below.
    for (int i = 0; i < 300 && state(report).equals("CALCULATING"); i++) {
      Thread.sleep(100);
    }
    Assert.assertEquals(endState, state(report));
    return report;
  }

  /**
   * Reads the data as served, in a fresh transaction; tests use it both to start the job and to
   * check the bean type (data or ReportDataError).
   */
  private static ReportDataBean dataBean(final EntityId report) {
    return _Txn.eval(new _FunctionTypes._return_P0_E0<ReportDataBean>() {
      public ReportDataBean invoke() {
        Entity r = DnqUtils.getCurrentTransientSession().getEntity(report);
        return ((ReportImpl) DnqUtils.getPersistentClassInstance(r, "Report")).toDataJaxb(r);
      }
    });
  }

  /**
   * Returns the stored data object without converting it; callers cast it to the data class of
   * their report type.
   */
  private static Object savedData(final EntityId report) {
    return _Txn.eval(new _FunctionTypes._return_P0_E0<Object>() {
      public Object invoke() {
        Entity r = DnqUtils.getCurrentTransientSession().getEntity(report);
        return ((ReportImpl) DnqUtils.getPersistentClassInstance(r, "Report")).getSavedData(r);
      }
    });
  }

  /**
   * The name of the enum constant held by the report's `__state__` link, such as READY,
   * CALCULATING or ERROR.
   */
  private static String state(final EntityId report) {
    return _Txn.eval(new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        Entity r = DnqUtils.getCurrentTransientSession().getEntity(report);
        return PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(r, "__state__"), "__ENUM_CONST_NAME__", String.class, null);
      }
    });
  }

  /**
   * Stored raw, with only its name and short name set; fields come later from the setup
   * transactions.
   */
  private static Entity project(String name, String shortName) {
    Entity project = DnqUtils.getCurrentTransientSession().newEntity("Project");
    PrimitiveAssociationSemantics.set(project, "name", name, String.class);
    PrimitiveAssociationSemantics.set(project, "shortName", shortName, String.class);
    return project;
  }

  private static Entity issue(Entity project) {
    Entity issue = DnqUtils.getCurrentTransientSession().newEntity("Issue");
    DirectedAssociationSemantics.setToOne(issue, "project", project);
    // Set to the current time, which is after `now`, so each issue falls inside the report ranges
    // built from `now`.
    PrimitiveAssociationSemantics.set(issue, "updated", System.currentTimeMillis(), Long.class);
    return issue;
  }
}
