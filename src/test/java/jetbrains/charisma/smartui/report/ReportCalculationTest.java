package jetbrains.charisma.smartui.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.security.RoleImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.smartui.matrixReport.Column;
import jetbrains.charisma.smartui.matrixReport.DateGroupingOptionImpl;
import jetbrains.charisma.smartui.matrixReport.IssueReportImpl;
import jetbrains.charisma.smartui.matrixReport.IssueReportSortOrderImpl;
import jetbrains.charisma.smartui.matrixReport.MatrixReportData;
import jetbrains.charisma.smartui.matrixReport.MatrixReportDataBean;
import jetbrains.charisma.smartui.report.customDistribution.Count;
import jetbrains.charisma.smartui.report.customDistribution.CustomDistributionAxisImpl;
import jetbrains.charisma.smartui.report.customDistribution.CustomDistributionDefaultGroupSettingsImpl;
import jetbrains.charisma.smartui.report.customDistribution.CustomDistributionQuerySettingsImpl;
import jetbrains.charisma.smartui.report.customDistribution.CustomDistributionReportImpl;
import jetbrains.charisma.smartui.report.customDistribution.CustomDistributionSeriesSettingsImpl;
import jetbrains.charisma.smartui.report.flatDistribution.FlatDistributionReportImpl;
import jetbrains.charisma.smartui.report.rate.VerifyRateReportImpl;
import jetbrains.charisma.smartui.report.rate.VerifyRateReportRenderingSettings;
import jetbrains.charisma.standalone.ProgramServer;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Reports calculated by the program's report classes, as the report job does
 * (ReportCalculator: the owner as principal, getData, then saveData). No user can be saved without
 * a licence, so each report's owner is a raw user entity in a session that is then aborted, whose
 * rights the program works out from its roles; the issues are raw entities in that session too.
 */
public class ReportCalculationTest {
  private static final long JAN_2020 = 1579046400000L;
  private static final long JAN_2021 = 1610668800000L;
  private static final long DAY = 86400000L;

  @BeforeClass
  public static void start() throws Exception {
    ProgramServer.startWithBeans();
    // two projects, stored as an import does (rules off for this thread); the prefix trees then
    // know them as after the program's start
    ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        project("Alpha", "AL");
        project("Beta", "BE");
        // the all-users group the permission checks read, made once as the program's start does
        ((Entity) ServiceLocator.getBean("allUsersGroup")).getId();
      }
    });
    ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
    ((PrefixTrees) ServiceLocator.getBean("prefixTrees")).init();
  }

  /**
   * Issue distribution: issues counted per (project, year created) cell, the columns' totals,
   * the cells' queries, and the data kept by the report once calculated (state READY).
   */
  @Test
  public void issueDistributionCountsIssuesPerCell() {
    withIssues(new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity owner) {
        Entity report = IssueReportImpl.constructor();
        init(report, owner, "");
        axis(report, "xReportAxis", PredefinedField.PROJECT);
        axis(report, "yReportAxis", PredefinedField.CREATED);
        DirectedAssociationSemantics.setToOne(report, "yGrouping", DateGroupingOptionImpl.YEAR.get());
        DirectedAssociationSemantics.setToOne(report, "xSortOrder", IssueReportSortOrderImpl.COUNT_INDEX_DESC.get());
        DirectedAssociationSemantics.setToOne(report, "ySortOrder", IssueReportSortOrderImpl.DISPLAY_NAME_ASC.get());
        MatrixReportData data = (MatrixReportData) calculate(report);
        Map<String, Integer> cells = new LinkedHashMap<String, Integer>();
        for (Column x : data.getXColumns()) {
          for (Column y : data.getYColumns()) {
            cells.put(x.getDisplayName() + " " + y.getDisplayName(), data.getCount(x, y));
          }
        }
        Assert.assertEquals("{Alpha 2020-01 .. 2020-12=2, Alpha 2021-01 .. 2021-12=1, Beta 2020-01 .. 2020-12=0, Beta 2021-01 .. 2021-12=1}", cells.toString());
        Column alpha = data.getXColumns().iterator().next();
        Assert.assertEquals(3, alpha.getSize());
        Assert.assertEquals("project: Alpha", alpha.getQueryString());
        Column of2020 = data.getYColumns().iterator().next();
        Assert.assertEquals("created: 2020-01 .. 2020-12 project: Alpha", data.getQuery(alpha, of2020));
        Assert.assertTrue(((ReportImpl) DnqUtils.getPersistentClassInstance(report, "Report")).isInState(ReportStateImpl.READY.get(), report));
        Assert.assertNotNull(PrimitiveAssociationSemantics.get(report, "lastCalculated", Long.class, null));
        // the data as the report workspace is sent it
        MatrixReportDataBean bean = (MatrixReportDataBean) ((ReportImpl) DnqUtils.getPersistentClassInstance(report, "Report")).toDataJaxb(report);
        Assert.assertEquals(4, bean.getTotal());
        Assert.assertEquals("[[2, 1], [0, 1]]", Arrays.deepToString(bean.getCounts()));
      }
    });
  }

  /**
   * Custom distribution: per project of the report, the issues each series' query finds.
   */
  @Test
  public void customDistributionCountsEachSeriesPerProject() {
    withIssues(new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity owner) {
        Entity report = CustomDistributionReportImpl.constructor();
        init(report, owner, "");
        DirectedAssociationSemantics.createToMany(report, "projects", ProjectImpl.findProject("AL"));
        DirectedAssociationSemantics.createToMany(report, "projects", ProjectImpl.findProject("BE"));
        DirectedAssociationSemantics.setToOne(report, "range", FixedTimeRangeImpl.constructor(JAN_2020 - 30 * DAY, JAN_2021 + 30 * DAY));
        Entity group = CustomDistributionDefaultGroupSettingsImpl.constructor();
        UndirectedAssociationSemantics.setOneToOne(report, "defaultGroup", "report", group);
        series(report, group, "All", "");
        series(report, group, "January 2021", "created: 2021-01");
        List<List<Count>> data = (List<List<Count>>) calculate(report);
        List<String> counts = new ArrayList<String>();
        for (List<Count> project : data) {
          for (Count count : project) {
            counts.add(count.group + "=" + count.count);
          }
        }
        Assert.assertEquals("[All=3, January 2021=1, All=1, January 2021=1]", counts.toString());
      }
    });
  }

  private static void series(Entity report, Entity group, String name, String query) {
    Entity series = CustomDistributionSeriesSettingsImpl.constructor();
    PrimitiveAssociationSemantics.set(series, "name", name, String.class);
    DirectedAssociationSemantics.createToMany(report, "serieses", series);
    Entity settings = CustomDistributionQuerySettingsImpl.constructor();
    PrimitiveAssociationSemantics.set(settings, "query", query, String.class);
    Entity field = CustomDistributionAxisImpl.constructor();
    ((AbstractReportAxisImpl) DnqUtils.getPersistentClassInstance(field, "AbstractReportAxis")).setField(PredefinedField.CREATED, field);
    AggregationAssociationSemantics.setOneToOne(settings, "field", "settings", field);
    DirectedAssociationSemantics.setToOne(settings, "series", series);
    DirectedAssociationSemantics.createToMany(group, "queries", settings);
  }

  /**
   * View: reading a distribution's data calculated more than ten minutes ago sends the report
   * back to calculation; fresher data is kept.
   */
  @Test
  public void outdatedDataIsRecalculatedWhenRead() {
    withIssues(new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity owner) {
        Entity report = IssueReportImpl.constructor();
        init(report, owner, "");
        axis(report, "xReportAxis", PredefinedField.PROJECT);
        axis(report, "yReportAxis", PredefinedField.PROJECT);
        calculate(report);
        ReportImpl impl = (ReportImpl) DnqUtils.getPersistentClassInstance(report, "Report");
        PrimitiveAssociationSemantics.set(report, "lastCalculated", System.currentTimeMillis() - 5 * 60000L, Long.class);
        impl.toDataJaxb(report);
        Assert.assertTrue(impl.isInState(ReportStateImpl.READY.get(), report));
        PrimitiveAssociationSemantics.set(report, "lastCalculated", System.currentTimeMillis() - 11 * 60000L, Long.class);
        impl.toDataJaxb(report);
        Assert.assertTrue(impl.isInState(ReportStateImpl.CALCULATING.get(), report));
      }
    });
  }

  /**
   * A report whose query does not parse ends in ERROR with INCORRECT_QUERY, and its data
   * reads as that error; editing its query sends it back to calculation.
   */
  @Test
  public void reportWithAWrongQueryEndsInError() {
    withIssues(new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity owner) {
        Entity report = FlatDistributionReportImpl.constructor();
        init(report, owner, "#Nonexistent");
        axis(report, "xReportAxis", PredefinedField.PROJECT);
        calculate(report);
        ReportImpl impl = (ReportImpl) DnqUtils.getPersistentClassInstance(report, "Report");
        Assert.assertTrue(impl.isInState(ReportStateImpl.ERROR.get(), report));
        Assert.assertEquals(ReportErrorImpl.INCORRECT_QUERY.get(), AssociationSemantics.getToOne(report, "error"));
        Assert.assertTrue(impl.toDataJaxb(report) instanceof ReportDataError);
        Assert.assertNull(impl.getSavedData(report));
        impl.reset(report);
        Assert.assertTrue(impl.isInState(ReportStateImpl.CALCULATING.get(), report));
        Assert.assertNull(AssociationSemantics.getToOne(report, "error"));
      }
    });
  }

  /**
   * The verify rate reports asked for as pinned are the owner's ones not unpinned.
   */
  @Test
  public void onlyPinnedVerifyRateReportsAreListedAsPinned() {
    withIssues(new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity owner) {
        Entity pinned = VerifyRateReportImpl.constructor();
        init(pinned, owner, "");
        Entity unpinned = VerifyRateReportImpl.constructor();
        init(unpinned, owner, "");
        ReportPinImpl.setPinned(owner, unpinned, false);
        VerifyRateReportRenderingSettings settings = new VerifyRateReportRenderingSettings();
        Assert.assertEquals(Arrays.asList(pinned), Sequence.fromIterable(settings.getReports(owner, true)).toListSequence());
        Assert.assertEquals(2, Sequence.fromIterable(settings.getReports(owner, false)).toListSequence().size());
      }
    });
  }

  /**
   * The report job's steps (ReportCalculator.start) on the test thread: the owner as principal,
   * getData, saveData; then the data as the program reads it back.
   */
  private static Object calculate(Entity report) {
    ReportImpl impl = (ReportImpl) DnqUtils.getPersistentClassInstance(report, "Report");
    impl.calculate(report);
    Assert.assertTrue(impl.isInState(ReportStateImpl.CALCULATING.get(), report));
    ReportCalculator calculator = new ReportCalculator(report);
    PrincipalManager principals = (PrincipalManager) ServiceLocator.getBean("principalManager");
    Object data;
    principals.setTemporaryServerPrincipal(AssociationSemantics.getToOne(report, "owner"));
    try {
      data = impl.getData(calculator, report);
    } catch (ReportCalculationException e) {
      throw new AssertionError(e);
    } finally {
      principals.unsetTemporaryServerPrincipal();
    }
    impl.saveData(data, report);
    return impl.getSavedData(report);
  }

  private static void init(Entity report, Entity owner, String query) {
    DirectedAssociationSemantics.setToOne(report, "owner", owner);
    PrimitiveAssociationSemantics.set(report, "name", "report", String.class);
    PrimitiveAssociationSemantics.set(report, "query", query, String.class);
  }

  private static void axis(Entity report, String name, PredefinedField field) {
    Entity axis = AssociationSemantics.getToOne(report, name);
    ((AbstractReportAxisImpl) DnqUtils.getPersistentClassInstance(axis, "AbstractReportAxis")).setField(field, axis);
  }

  /**
   * Alpha: two issues of January 2020 and one of January 2021; Beta: one of January 2021. The
   * owner reads issues in every project.
   */
  private static void withIssues(_FunctionTypes._void_P1_E0<Entity> check) {
    TransientStoreSession session = DnqUtils.beginTransientSession("report");
    try {
      Entity alpha = ProjectImpl.findProject("AL");
      Entity beta = ProjectImpl.findProject("BE");
      issue(session, alpha, JAN_2020);
      issue(session, alpha, JAN_2020);
      issue(session, alpha, JAN_2021);
      issue(session, beta, JAN_2021);
      Entity role = session.newEntity("Role");
      DirectedAssociationSemantics.createToMany(role, "permissions", RoleImpl.toDeprecated(Permission.READ_ISSUE));
      Entity userRole = session.newEntity("UserRole");
      DirectedAssociationSemantics.setToOne(userRole, "role", role);
      Entity owner = session.newEntity("User");
      AggregationAssociationSemantics.setManyToOne(owner, "userRoles", "user", userRole);
      check.invoke(owner);
    } finally {
      TransientStoreUtil.abort(session);
    }
  }

  private static Entity project(String name, String shortName) {
    Entity project = DnqUtils.getCurrentTransientSession().newEntity("Project");
    PrimitiveAssociationSemantics.set(project, "name", name, String.class);
    PrimitiveAssociationSemantics.set(project, "shortName", shortName, String.class);
    return project;
  }

  private static void issue(TransientStoreSession session, Entity project, long created) {
    Entity issue = session.newEntity("Issue");
    DirectedAssociationSemantics.setToOne(issue, "project", project);
    PrimitiveAssociationSemantics.set(issue, "created", created, Long.class);
  }
}
