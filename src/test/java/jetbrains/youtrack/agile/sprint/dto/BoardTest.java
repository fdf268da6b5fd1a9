package jetbrains.youtrack.agile.sprint.dto;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;
import jetbrains.charisma.customfields.complex.common.BundleProjectCustomFieldImpl;
import jetbrains.charisma.customfields.complex.common.FieldBundleImpl;
import jetbrains.charisma.customfields.complex.enumeration.SingleEnumFieldType;
import jetbrains.charisma.customfields.complex.state.SingleStateFieldType;
import jetbrains.charisma.customfields.complex.version.MultiVersionFieldType;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.security.RoleImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.standalone.ProgramServer;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.AgileImpl;
import jetbrains.youtrack.agile.common.persistence.WIPLimitImpl;
import jetbrains.youtrack.agile.common.persistence.AttributeBasedSwimlaneSettingsImpl;
import jetbrains.youtrack.agile.common.restAPI.AdminProjectProjectAgileResource;
import jetbrains.youtrack.agile.common.restAPI.ProjectAgileSettings;
import jetbrains.youtrack.agile.sprint.persistent.SprintImpl;
import jetbrains.youtrack.agile.sprint.ui.SwimlaneTitleMenuTemplate;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import jetbrains.mps.webr.rpc.rest.runtime.BadRequestException;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sprint board as the program builds it for its page, and the board settings of the
 * REST API. The project, its state and priority fields and its
 * issues are stored as an import does (rules off for this thread). No user can hold a seat
 * without a licence, so the user is an imported (banned) one, which the licence allows, with the
 * rights to read and update issues and to update the project; the board itself is made of raw
 * store entities in an aborted session, as the program's board constructor needs a signed-in
 * creator.
 */
public class BoardTest {
  @BeforeClass
  public static void start() throws Exception {
    ProgramServer.startWithBeans();
    ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
    IssueImpl.setDuplicatesProcessingEnabled(false);
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity project = DnqUtils.getCurrentTransientSession().newEntity("Project");
        PrimitiveAssociationSemantics.set(project, "name", "Board", String.class);
        PrimitiveAssociationSemantics.set(project, "shortName", "BO", String.class);
        Entity field = stateType().getProjectCustomField(project, statePrototype());
        Entity bundle = stateType().createBundle("Board states");
        DirectedAssociationSemantics.setToOne(field, "bundle", bundle);
        List<Entity> states = new ArrayList<Entity>();
        int issues = 0;
        for (String name : new String[]{"Open", "In Progress", "Fixed"}) {
          states.add(((FieldBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "FieldBundle")).createElement(name, bundle));
        }
        // the field's default state is one of its bundle's
        ((BundleProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "BundleProjectCustomField")).setDefaultValues(states.subList(0, 1), field);
        Entity priorities = enumType().createBundle("Board priorities");
        Entity priority = enumType().getProjectCustomField(project, priorityPrototype());
        DirectedAssociationSemantics.setToOne(priority, "bundle", priorities);
        Entity critical = ((FieldBundleImpl) DnqUtils.getPersistentClassInstance(priorities, "FieldBundle")).createElement("Critical", priorities);
        Entity normal = ((FieldBundleImpl) DnqUtils.getPersistentClassInstance(priorities, "FieldBundle")).createElement("Normal", priorities);
        ((BundleProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(priority, "BundleProjectCustomField")).setDefaultValues(Arrays.asList(normal), priority);
        // two open issues, one in progress, one fixed; all but the second open one critical
        for (int state : new int[]{0, 1, 2, 0}) {
          Entity issue = DnqUtils.getCurrentTransientSession().newEntity("Issue");
          DirectedAssociationSemantics.setToOne(issue, "project", project);
          stateType().setValue(issue, statePrototype(), states.get(state));
          enumType().setValue(issue, priorityPrototype(), issues++ < 3 ? critical : normal);
        }
      }
    });
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity user = UserImpl.constructor("reader", true);
        Entity role = DnqUtils.getCurrentTransientSession().newEntity("Role");
        DirectedAssociationSemantics.createToMany(role, "permissions", RoleImpl.toDeprecated(Permission.READ_ISSUE));
        DirectedAssociationSemantics.createToMany(role, "permissions", RoleImpl.toDeprecated(Permission.UPDATE_ISSUE));
        DirectedAssociationSemantics.createToMany(role, "permissions", RoleImpl.toDeprecated(Permission.UPDATE_PROJECT));
        Entity userRole = DnqUtils.getCurrentTransientSession().newEntity("UserRole");
        DirectedAssociationSemantics.setToOne(userRole, "role", role);
        AggregationAssociationSemantics.setManyToOne(user, "userRoles", "user", userRole);
      }
    });
    ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
    IssueImpl.setDuplicatesProcessingEnabled(true);
    ((PrefixTrees) ServiceLocator.getBean("prefixTrees")).init();
  }

  private static SingleStateFieldType stateType() {
    return (SingleStateFieldType) ServiceLocator.getBean("stateFieldType");
  }

  private static SingleEnumFieldType enumType() {
    return (SingleEnumFieldType) ServiceLocator.getBean("singleEnumFieldType");
  }

  private static Entity priorityPrototype() {
    return enumType().getPrototype("Priority");
  }

  private static Entity statePrototype() {
    return stateType().getPrototype("State");
  }

  /**
   * Runs the check with a sprint (no version, no query) of a board over the project's state field
   * whose columns are made from the state bundle, the reader resident.
   */
  private static void withSprint(_FunctionTypes._void_P2_E0<Entity, Entity> check) {
    TransientStoreSession session = DnqUtils.beginTransientSession("board");
    PrincipalManager principals = (PrincipalManager) ServiceLocator.getBean("principalManager");
    try {
      principals.setTemporaryServerPrincipal(UserImpl.findUser("reader"));
      Entity agile = session.newEntity("Agile");
      PrimitiveAssociationSemantics.set(agile, "name", "Board", String.class);
      DirectedAssociationSemantics.setToOne(agile, "creator", UserImpl.findUser("reader"));
      DirectedAssociationSemantics.createToMany(agile, "projects", ProjectImpl.findProject("BO"));
      DirectedAssociationSemantics.setToOne(agile, "statePrototype", statePrototype());
      DirectedAssociationSemantics.setToOne(agile, "versionPrototype", ((MultiVersionFieldType) ServiceLocator.getBean("multiVersionFieldType")).getPrototype("Fix versions"));
      boards().initLimits(agile);
      for (String name : new String[]{"Fixed", "Open", "In Progress"}) {
        boards().getOrCreateColumn(name, agile);
      }
      Entity sprint = session.newEntity("Sprint");
      DirectedAssociationSemantics.setToOne(sprint, "agile", agile);
      check.invoke(agile, sprint);
    } finally {
      principals.unsetTemporaryServerPrincipal();
      TransientStoreUtil.abort(session);
    }
  }

  private static AgileImpl boards() {
    return (AgileImpl) DnqUtils.getPersistentClassInstance(null, "Agile");
  }

  /**
   * The board (found by its address) puts each issue of the project under the column of its
   * state; columns keep the state bundle's order, and a hidden column's issues are counted as
   * invisible. With swimlanes by priority, the issues of a swimlane's value are its row's.
   */
  @Test
  public void boardGroupsTheIssuesByColumnAndSwimlane() {
    withSprint(new _FunctionTypes._void_P2_E0<Entity, Entity>() {
      public void invoke(Entity agile, Entity sprint) {
        // the board is found by the id its address holds
        Assert.assertEquals(agile, AgileImpl.findAgile(boards().getUniqueId(agile)));
        Board board = new Board(sprint);
        Assert.assertEquals(Arrays.asList("Open", "In Progress", "Fixed"), new ArrayList<String>(board.getColumns().keySet()));
        Assert.assertEquals(Arrays.asList(2, 1, 1), tasks(board));
        Assert.assertFalse(board.hasSwimlanes());

        boards().setColumnVisibility("In Progress", false, agile);
        board = new Board(sprint);
        Assert.assertEquals(Arrays.asList("Open", "Fixed"), new ArrayList<String>(board.getColumns().keySet()));
        Assert.assertEquals(Arrays.asList(2, 1), tasks(board));
        Assert.assertEquals(1, board.getInvisibleTasks());

        // a row for Critical: the other issue stays in the orphans row, and the critical one in
        // the hidden column is not shown
        AttributeBasedSwimlaneSettingsImpl.updateSettings(agile, priorityPrototype(), Arrays.asList("Critical"));
        boards().setShowSwimlanes(true, agile);
        board = new Board(sprint);
        Assert.assertTrue(board.hasSwimlanes());
        List<Integer> rows = new ArrayList<Integer>();
        for (SwimlaneRow row : board.getOrderedSwimlanes()) {
          rows.add(row.getTasksCount());
        }
        Assert.assertEquals(Arrays.asList(2), rows);
        Assert.assertEquals(1, board.getOrphans().getTasksCount());
      }
    });
  }

  /**
   * An issue swimlane's menu offers editing to the reader, who may update the issue, and no
   * deleting, as the reader may not delete it.
   */
  @Test
  public void swimlaneMenuOffersEditButNotDeleteToAnUpdater() {
    withSprint(new _FunctionTypes._void_P2_E0<Entity, Entity>() {
      public void invoke(Entity agile, Entity sprint) {
        Entity issue = QueryOperations.getFirst(QueryOperations.queryGetAll("Issue"));
        String menu = SwimlaneTitleMenuTemplate.build(SwimlaneTitleMenuTemplate.SwimlaneTitleMenuBuilder.create().swimlane(new IssueSwimlaneRow(new Board(sprint), issue, false))).renderToString();
        Assert.assertTrue(menu, menu.contains("sb-swimline-edit"));
        Assert.assertFalse(menu, menu.contains("sb-swimline-delete"));
      }
    });
  }

  /**
   * Dragging an issue to a column sets its state to the column's value; a column whose value the
   * issue's project lacks is refused (here a column no bundle has, so no name is shown).
   */
  @Test
  public void draggingAnIssueToAColumnSetsItsState() {
    withSprint(new _FunctionTypes._void_P2_E0<Entity, Entity>() {
      public void invoke(final Entity agile, final Entity sprint) {
        final Entity issue = QueryOperations.getFirst(QueryOperations.queryGetAll("Issue"));
        ((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).move(issue, -1, boards().getOrCreateColumn("Fixed", agile), null, sprint);
        Assert.assertEquals("Fixed", PrimitiveAssociationSemantics.get(stateType().getValue(issue, statePrototype()), "name", String.class, null));
        Assert.assertEquals(Arrays.asList(1, 1, 2), tasks(new Board(sprint)));
        try {
          ((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).move(issue, -1, boards().getOrCreateColumn("Verified", agile), null, sprint);
          Assert.fail();
        } catch (ConstraintsValidationException e) {
          Assert.assertTrue(e.getMessage(), e.getMessage().contains("Cannot create issue on the board because there is no"));
        }
      }
    });
  }

  /**
   * A project's board settings as the REST API writes them (the visible columns, the version
   * field, and each sprint with the address it is read at) and as it takes them back (the
   * columns to show and their WIP limits; a value the board does not have is refused).
   */
  @Test
  public void projectBoardSettingsGoThroughTheRestApi() {
    withSprint(new _FunctionTypes._void_P2_E0<Entity, Entity>() {
      public void invoke(Entity agile, Entity sprint) {
        PrimitiveAssociationSemantics.set(sprint, "versionName", "Sprint 1", String.class);
        DirectedAssociationSemantics.createToMany(agile, "sprints", sprint);
        ProjectAgileSettings settings = new AdminProjectProjectAgileResource().get(ProjectImpl.findProject("BO"));
        StringWriter xml = new StringWriter();
        try {
          JAXBContext.newInstance(ProjectAgileSettings.class).createMarshaller().marshal(settings, xml);
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
        Assert.assertTrue(xml.toString(), xml.toString().contains("<visibleValues><column><value>Open</value></column><column><value>In Progress</value></column><column><value>Fixed</value></column></visibleValues>"));
        Assert.assertTrue(xml.toString(), xml.toString().contains("<versionField name=\"Fix versions\""));
        String id = sprint.getId().toString();
        Assert.assertTrue(xml.toString(), xml.toString().contains("<sprints><sprint><id>" + id + "</id><url>/rest/admin/project/BO/agile/sprint/" + id + "</url></sprint></sprints>"));

        // settings put back: the listed columns stay visible, with their WIP limits
        new AdminProjectProjectAgileResource().put(ProjectImpl.findProject("BO"), settings("<column><value>Open</value><max>3</max></column><column><value>Fixed</value></column>"));
        Assert.assertEquals(Arrays.asList("Open", "Fixed"), new ArrayList<String>(new Board(sprint).getColumns().keySet()));
        Entity limit = boards().getWIPLimit(boards().getOrCreateColumn("Open", agile), agile);
        Assert.assertEquals(3, (int) ((WIPLimitImpl) DnqUtils.getPersistentClassInstance(limit, "WIPLimit")).getMax(limit));
        try {
          new AdminProjectProjectAgileResource().put(ProjectImpl.findProject("BO"), settings("<column><value>Done</value></column>"));
          Assert.fail();
        } catch (BadRequestException e) {
          Assert.assertEquals("No such field Done", e.getMessage());
        }
      }
    });
  }

  private static ProjectAgileSettings settings(String columns) {
    try {
      return (ProjectAgileSettings) JAXBContext.newInstance(ProjectAgileSettings.class).createUnmarshaller().unmarshal(new StringReader("<agileSettings><columnSettings><visibleValues>" + columns + "</visibleValues></columnSettings></agileSettings>"));
    } catch (JAXBException e) {
      throw new RuntimeException(e);
    }
  }

  private static List<Integer> tasks(Board board) {
    List<Integer> tasks = new ArrayList<Integer>();
    for (Column column : board.getColumns().values()) {
      tasks.add(column.getTasks());
    }
    return tasks;
  }
}
