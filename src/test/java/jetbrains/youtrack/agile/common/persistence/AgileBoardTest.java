package jetbrains.youtrack.agile.common.persistence;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;
import jetbrains.charisma.customfields.complex.common.FieldBundleImpl;
import jetbrains.charisma.customfields.complex.state.SingleStateFieldType;
import jetbrains.charisma.customfields.complex.version.MultiVersionFieldType;
import jetbrains.charisma.standalone.ProgramServer;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.plugin.ReplaceStateFieldSolution;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Board and sprint settings as the board's settings page makes them, on a board made of raw
 * store entities: the program's board constructor needs a signed-in creator, and no user can hold
 * a seat without a licence.
 */
public class AgileBoardTest {
  @BeforeClass
  public static void start() throws Exception {
    ProgramServer.startWithBeans();
  }

  private static AgileImpl boards() {
    return (AgileImpl) DnqUtils.getPersistentClassInstance(null, "Agile");
  }

  /**
   * Runs the check with a board over the state field whose columns are Open, In Progress, Fixed
   * and Verified in this order, in a session that is then aborted.
   */
  private static void withBoard(_FunctionTypes._void_P2_E0<Entity, List<Entity>> check) {
    TransientStoreSession session = DnqUtils.beginTransientSession("agile");
    try {
      Entity agile = session.newEntity("Agile");
      PrimitiveAssociationSemantics.set(agile, "name", "Board", String.class);
      DirectedAssociationSemantics.setToOne(agile, "statePrototype", ((SingleStateFieldType) ServiceLocator.getBean("stateFieldType")).getPrototype("State"));
      DirectedAssociationSemantics.setToOne(agile, "versionPrototype", ((MultiVersionFieldType) ServiceLocator.getBean("multiVersionFieldType")).getPrototype("Fix versions"));
      boards().initLimits(agile);
      List<Entity> columns = new ArrayList<Entity>();
      for (String name : new String[]{"Open", "In Progress", "Fixed", "Verified"}) {
        columns.add(boards().getOrCreateColumn(name, agile));
        boards().setColumnOrdinal(columns.get(columns.size() - 1), columns.size() - 1, agile);
      }
      check.invoke(agile, columns);
    } finally {
      TransientStoreUtil.abort(session);
    }
  }

  private static List<String> names(Iterable<Entity> columns) {
    List<String> names = new ArrayList<String>();
    for (Entity c : columns) {
      names.add(PrimitiveAssociationSemantics.get(c, "name", String.class, null));
    }
    return names;
  }

  private static List<Integer> bounds(Entity limit) {
    WIPLimitImpl limits = (WIPLimitImpl) DnqUtils.getPersistentClassInstance(limit, "WIPLimit");
    return Arrays.asList(limits.getMin(limit), limits.getMax(limit));
  }

  private static void assertRefused(String message, _FunctionTypes._void_P0_E0 change) {
    try {
      change.invoke();
      Assert.fail(message);
    } catch (ConstraintsValidationException e) {
      Assert.assertTrue(e.getMessage(), e.getMessage().contains(message));
    }
  }

  /**
   * A column moved to a place shifts the ones after it; a column's task limit is its own, or the
   * board's when set to the board's value, and never below 1.
   */
  @Test
  public void columnsAreOrderedAndLimited() {
    withBoard(new _FunctionTypes._void_P2_E0<Entity, List<Entity>>() {
      public void invoke(Entity agile, List<Entity> columns) {
        boards().setColumnOrdinal(columns.get(3), 1, agile);
        Assert.assertEquals(Arrays.asList("Open", "Verified", "In Progress", "Fixed"), names(boards().getSortedColumns(agile)));

        final Entity fixed = columns.get(2);
        final AgileColumnImpl column = (AgileColumnImpl) DnqUtils.getPersistentClassInstance(fixed, "AgileColumn");
        Assert.assertEquals(30, column.getMaxTasks(fixed));
        column.setMaxTasks(3, fixed);
        Assert.assertEquals(3, column.getMaxTasks(fixed));
        column.setMaxTasks(30, fixed);
        Assert.assertEquals(0, (int) PrimitiveAssociationSemantics.get(fixed, "maxTasks", Integer.class, null));
        assertRefused("Maximum number of tasks per column cannot be less than 1", new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            column.setMaxTasks(-1, fixed);
          }
        });
      }
    });
  }

  /**
   * A WIP limit is made only when a bound is given, and later settings overwrite both bounds.
   */
  @Test
  public void wipLimitsAreSetPerColumn() {
    withBoard(new _FunctionTypes._void_P2_E0<Entity, List<Entity>>() {
      public void invoke(Entity agile, List<Entity> columns) {
        Entity open = columns.get(0);
        boards().setWIPLimit(open, null, null, agile);
        Assert.assertNull(boards().getWIPLimit(open, agile));
        boards().setWIPLimit(open, 1, 4, agile);
        Entity limit = boards().getWIPLimit(open, agile);
        Assert.assertEquals(Arrays.asList(1, 4), bounds(limit));
        boards().setWIPLimit(open, null, 2, agile);
        Assert.assertEquals(limit, boards().getWIPLimit(open, agile));
        Assert.assertEquals(Arrays.asList(null, 2), bounds(limit));
        Assert.assertNull(boards().getWIPLimit(columns.get(1), agile));
      }
    });
  }

  /**
   * A new sprint without dates runs for the default two weeks from now; dates given the wrong way
   * round are swapped; sprint names are unique on a board, and a board name has no slash.
   */
  @Test
  public void sprintsAndBoardNamesAreChecked() {
    withBoard(new _FunctionTypes._void_P2_E0<Entity, List<Entity>>() {
      public void invoke(final Entity agile, List<Entity> columns) {
        long now = System.currentTimeMillis();
        Entity first = boards().createSprint("Sprint 1", null, null, agile);
        long start = PrimitiveAssociationSemantics.get(first, "start", Long.class, null);
        Assert.assertTrue(start >= now && start - now < 60000);
        Assert.assertEquals(14 * 24 * 3600 * 1000L, PrimitiveAssociationSemantics.get(first, "finish", Long.class, null) - start);
        Entity second = boards().createSprint("Sprint 2", 5000L, 3000L, agile);
        Assert.assertEquals(Arrays.asList(3000L, 5000L), Arrays.asList(PrimitiveAssociationSemantics.get(second, "start", Long.class, null), PrimitiveAssociationSemantics.get(second, "finish", Long.class, null)));
        Assert.assertEquals(second, boards().getSprint("Sprint 2", agile));
        assertRefused("Sprint with such name already exists", new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            boards().createSprint("Sprint 1", null, null, agile);
          }
        });
        PrimitiveAssociationSemantics.set(agile, "name", "Team/Board", String.class);
        assertRefused("Agile name cannot contain the slash symbol", new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            DnqUtils.getCurrentTransientSession().flush();
          }
        });
      }
    });
  }

  /**
   * The offer to replace a board's state field names that field and the replacing.
   */
  @Test
  public void replacingTheStateFieldIsDescribedAsSuch() {
    withBoard(new _FunctionTypes._void_P2_E0<Entity, List<Entity>>() {
      public void invoke(Entity agile, List<Entity> columns) {
        String description = new ReplaceStateFieldSolution(agile, columns).getDescription();
        Assert.assertEquals("Replace the <span class=\"bold\">State</span> field with another field", description.trim());
      }
    });
  }

  /**
   * Versions without a release date and without a sprint sort by name (the other way round the
   * comparison gave 1 as well).
   */
  @Test
  public void undatedVersionsSortByName() {
    TransientStoreSession session = DnqUtils.beginTransientSession("versions");
    try {
      Entity first = session.newEntity("ProjectVersion");
      PrimitiveAssociationSemantics.set(first, "name", "1.0", String.class);
      Entity second = session.newEntity("ProjectVersion");
      PrimitiveAssociationSemantics.set(second, "name", "2.0", String.class);
      Assert.assertTrue(VersionSprintComparator.COMPARATOR.compare(MultiTuple.<Entity, Entity>from(first, null), MultiTuple.<Entity, Entity>from(second, null)) < 0);
    } finally {
      TransientStoreUtil.abort(session);
    }
  }

  /**
   * A state renamed in a bundle renames its column on each board that has neither name in another
   * bundle, also after a board whose other bundle has both names (that board's columns stay).
   */
  @Test
  public void aRenamedStateRenamesTheColumnOnEveryBoard() {
    TransientStoreSession session = DnqUtils.beginTransientSession("rename");
    try {
      Entity renamed = bundle("Rename states", "Open");
      Entity both = bundle("Both states", "Open", "New");
      Entity wide = board("Wide", project("RA", renamed), project("RB", both));
      Entity narrow = board("Narrow", project("RC", renamed));
      session.flush();
      PrimitiveAssociationSemantics.set(first(renamed), "name", "New", String.class);
      session.flush();
      Assert.assertEquals(Arrays.asList("New"), names(boards().getSortedColumns(narrow)));
      Assert.assertEquals(Arrays.asList("Open", "New"), names(boards().getSortedColumns(wide)));
    } finally {
      TransientStoreUtil.abort(session);
    }
  }

  private static SingleStateFieldType states() {
    return (SingleStateFieldType) ServiceLocator.getBean("stateFieldType");
  }

  private static Entity bundle(String name, String... elements) {
    Entity bundle = states().createBundle(name);
    for (String element : elements) {
      ((FieldBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "FieldBundle")).createElement(element, bundle);
    }
    return bundle;
  }

  private static Entity first(Entity bundle) {
    return (Entity) ((FieldBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "FieldBundle")).getElements(bundle).iterator().next();
  }

  private static Entity project(String shortName, Entity bundle) {
    Entity project = DnqUtils.getCurrentTransientSession().newEntity("Project");
    PrimitiveAssociationSemantics.set(project, "name", shortName, String.class);
    PrimitiveAssociationSemantics.set(project, "shortName", shortName, String.class);
    Entity field = states().getProjectCustomField(project, states().getPrototype("State"));
    DirectedAssociationSemantics.setToOne(field, "bundle", bundle);
    DirectedAssociationSemantics.clearToMany(field, "defaultValues");
    DirectedAssociationSemantics.createToMany(field, "defaultValues", first(bundle));
    return project;
  }

  private static Entity board(String name, Entity... projects) {
    Entity agile = DnqUtils.getCurrentTransientSession().newEntity("Agile");
    PrimitiveAssociationSemantics.set(agile, "name", name, String.class);
    DirectedAssociationSemantics.setToOne(agile, "statePrototype", states().getPrototype("State"));
    DirectedAssociationSemantics.setToOne(agile, "versionPrototype", ((MultiVersionFieldType) ServiceLocator.getBean("multiVersionFieldType")).getPrototype("Fix versions"));
    boards().initLimits(agile);
    for (Entity project : projects) {
      DirectedAssociationSemantics.createToMany(agile, "projects", project);
    }
    int ordinal = 0;
    for (String column : AgileExt.getPossibleColumnsValues(agile)) {
      boards().setColumnOrdinal(boards().getOrCreateColumn(column, agile), ordinal++, agile);
    }
    return agile;
  }
}
