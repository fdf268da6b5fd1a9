package jetbrains.youtrack.timetracking.persistence;

import java.util.LinkedHashMap;
import java.util.Map;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.security.RoleImpl;
import jetbrains.charisma.smartui.report.FixedTimeRangeImpl;
import jetbrains.charisma.smartui.report.ReportCalculator;
import jetbrains.charisma.smartui.report.ReportImpl;
import jetbrains.charisma.standalone.ProgramServer;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.report.dto.ReportDto;
import jetbrains.youtrack.timetracking.report.dto.ReportGroup;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A27: the time report calculated as the report job does it (the owner as principal, getData),
 * over raw entities in a session that is then aborted: no user can be saved without a licence, so
 * the owner is a raw user whose rights the program works out from its roles.
 */
public class TimeReportTest {
  private static final long DAY = 86400000L;
  private static final long JAN_2020 = 1577836800000L;

  @BeforeClass
  public static void start() throws Exception {
    ProgramServer.startWithBeans();
    // the all-users group the permission checks read, made once as the program's start does
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((Entity) ServiceLocator.getBean("allUsersGroup")).getId();
      }
    });
  }

  /**
   * Work items dated inside the report's range are summed per work type; an item outside the range
   * is left out.
   */
  @Test
  public void spentTimeIsSummedPerWorkType() {
    TransientStoreSession session = DnqUtils.beginTransientSession("timeReport");
    try {
      Entity role = session.newEntity("Role");
      DirectedAssociationSemantics.createToMany(role, "permissions", RoleImpl.toDeprecated(Permission.READ_ISSUE));
      DirectedAssociationSemantics.createToMany(role, "permissions", RoleImpl.toDeprecated(Permission.READ_WORK_ITEM));
      Entity userRole = session.newEntity("UserRole");
      DirectedAssociationSemantics.setToOne(userRole, "role", role);
      Entity owner = session.newEntity("User");
      PrimitiveAssociationSemantics.set(owner, "login", "owner", String.class);
      AggregationAssociationSemantics.setManyToOne(owner, "userRoles", "user", userRole);
      Entity project = session.newEntity("Project");
      PrimitiveAssociationSemantics.set(project, "name", "Alpha", String.class);
      PrimitiveAssociationSemantics.set(project, "shortName", "AL", String.class);
      Entity issue = session.newEntity("Issue");
      DirectedAssociationSemantics.setToOne(issue, "project", project);
      PrimitiveAssociationSemantics.set(issue, "numberInProject", 1L, Long.class);
      Entity development = session.newEntity("WorkItemType");
      PrimitiveAssociationSemantics.set(development, "name", "Development", String.class);
      Entity testing = session.newEntity("WorkItemType");
      PrimitiveAssociationSemantics.set(testing, "name", "Testing", String.class);
      item(issue, owner, development, JAN_2020 + DAY, 60);
      item(issue, owner, development, JAN_2020 + 2 * DAY, 30);
      item(issue, owner, testing, JAN_2020 + 3 * DAY, 45);
      item(issue, owner, testing, JAN_2020 + 40 * DAY, 500);

      Entity report = TimeReportImpl.constructor();
      DirectedAssociationSemantics.setToOne(report, "owner", owner);
      PrimitiveAssociationSemantics.set(report, "name", "time", String.class);
      PrimitiveAssociationSemantics.set(report, "query", "", String.class);
      DirectedAssociationSemantics.setToOne(report, "range", FixedTimeRangeImpl.constructor(JAN_2020, JAN_2020 + 31 * DAY));
      TimeReportImpl impl = (TimeReportImpl) DnqUtils.getPersistentClassInstance(report, "TimeReport");
      impl.setGroupById("WORK_TYPE", report);

      PrincipalManager principals = (PrincipalManager) ServiceLocator.getBean("principalManager");
      DenormalizedItem[] items;
      principals.setTemporaryServerPrincipal(owner);
      try {
        items = impl.getData(new ReportCalculator(report), report);
      } finally {
        principals.unsetTemporaryServerPrincipal();
      }
      Assert.assertEquals(3, items.length);
      ReportDto dto = impl.createDto(false, items, report);
      Map<String, Integer> groups = new LinkedHashMap<String, Integer>();
      for (ReportGroup group : dto.getGroups()) {
        groups.put(group.getName(), group.getDuration());
      }
      Assert.assertEquals("{Development=90, Testing=45}", groups.toString());
      Assert.assertEquals(135, dto.getTotalDuration());
      Assert.assertEquals("AL-1", items[0].issueId);
    } finally {
      TransientStoreUtil.abort(session);
    }
  }

  private static void item(Entity issue, Entity author, Entity type, long date, int minutes) {
    Entity item = IssueWorkItemImpl.constructor(issue, author);
    DirectedAssociationSemantics.setToOne(item, "type", type);
    PrimitiveAssociationSemantics.set(item, "date", date, Long.class);
    PrimitiveAssociationSemantics.set(item, "duration", minutes, Integer.class);
  }
}
