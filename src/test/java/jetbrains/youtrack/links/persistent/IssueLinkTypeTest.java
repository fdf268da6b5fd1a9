/*
 * Tests the issue link type rules against the store directly, since the screen and REST resource
 * need a root user. start() creates the default types twice to show the second call finds them.
 * save() runs a change in a session that is flushed so the constraints run, returns the refusal
 * message or null, and always aborts. create() and change() build new types or edit and delete
 * existing ones through save(), so every case starts from the four defaults.
 */
package jetbrains.youtrack.links.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;
import jetbrains.charisma.persistent.IssueLinkTypeAux;
import jetbrains.charisma.standalone.ProgramServer;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Issue link types behind the start-up licence check. The screen and the REST resource
 * need the root user, which cannot exist without a licence (the anonymous REST refusal is
 * RestBehindLicenceCheckTest's); the rules are those the store applies when the screen or the
 * resource saves a link type.
 */
public class IssueLinkTypeTest {
  /**
   * Runs once before all tests; the defaults it creates are committed and shared by every test.
   */
  @BeforeClass
  public static void start() throws Exception {
    ProgramServer.startWithBeans();
    // the default link types, as the start makes them after the licence check (twice: the second
    // call finds them)
    for (int i = 0; i < 2; i++) {
      _Txn.run(new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          ((IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux")).createIssueLinkTypeIfNotExists();
        }
      });
    }
  }

  /**
   * Returns the type's name and roles with the first bracketed number removed, so the expected
   * strings do not depend on the stored entity ids.
   */
  private static String roles(String name) {
    Entity type = IssueLinkPrototypeImpl.find(name);
    return ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(type, "IssueLinkPrototype")).getNameWithIdAndRoles(type).replaceFirst("\\[\\d+\\]", "");
  }

  @Test
  public void defaultTypesAreMadeOnce() {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Four types exist after two creation calls, so the second call made no copies.
        Assert.assertEquals(4, QueryOperations.getSize(QueryOperations.queryGetAll("IssueLinkPrototype")));
        // Each type shows its name and roles, with different markers for the undirected Relates
        // and the directed types.
        Assert.assertEquals("Relates:relates to<->", roles("Relates"));
        Assert.assertEquals("Depend:is required for->depends on", roles("Depend"));
        Assert.assertEquals("Duplicate:is duplicated by<>->duplicates", roles("Duplicate"));
        Assert.assertEquals("Subtask:parent for<>->subtask of", roles("Subtask"));
        IssueLinkTypeAux aux = (IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux");
        Assert.assertEquals(IssueLinkPrototypeImpl.find("Duplicate"), aux.getDuplicate());
        // The name with surrounding spaces finds the same type, so the lookup ignores them.
        Assert.assertEquals(IssueLinkPrototypeImpl.find(" Subtask "), aux.getSubtask());
        // Four defaults minus Duplicate leave three.
        Assert.assertEquals(3, QueryOperations.getSize(aux.getLinkPrototypesExceptDuplicate()));
      }
    });
  }

  /**
   * Saves a new link type (or changes an existing one) in a session that is then aborted; returns
   * the refusal, or null.
   */
  private static String save(_FunctionTypes._void_P0_E0 change) {
    // Only ConstraintsValidationException is caught; other failures propagate to the test.
    TransientStoreSession session = DnqUtils.beginTransientSession("links");
    try {
      change.invoke();
      // Flushing is what runs the constraints, so a refusal surfaces here rather than when the
      // value is set.
      session.flush();
      return null;
    } catch (ConstraintsValidationException e) {
      return e.getMessage();
    } finally {
      // Aborted on every path, so neither an accepted nor a refused change reaches the store.
      TransientStoreUtil.abort(session);
    }
  }

  /**
   * Makes a new type with aggregation always off and returns save()'s refusal message or null.
   */
  private static String create(final String name, final String outward, final String inward, final boolean directed) {
    return save(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity type = IssueLinkPrototypeImpl.constructor();
        PrimitiveAssociationSemantics.set(type, "name", name, String.class);
        PrimitiveAssociationSemantics.set(type, "sourceToTarget", outward, String.class);
        PrimitiveAssociationSemantics.set(type, "targetToSource", inward, String.class);
        PrimitiveAssociationSemantics.set(type, "directed", directed, Boolean.class);
        PrimitiveAssociationSemantics.set(type, "aggregation", false, Boolean.class);
      }
    });
  }

  private static void assertRefused(String expected, String refusal) {
    Assert.assertNotNull(expected, refusal);
    Assert.assertTrue(refusal, refusal.contains(expected));
  }

  @Test
  public void newTypeNeedsDistinctUniqueRoleNames() {
    // Names and roles with surrounding spaces are accepted.
    Assert.assertNull(create(" Blocks ", " blocks ", "is blocked by", true));
    // An undirected type may have equal outward and inward names.
    Assert.assertNull(create("Similar", "similar to", "similar to", false));
    // For a directed type, "same as" and "Same As" count as equal, so the comparison ignores case.
    assertRefused("inward and outward names should be different for directed links", create("Same", "same as", "Same As", true));
    // " Relates To" clashes with the default "relates to", so spaces and case are ignored when
    // checking uniqueness.
    assertRefused("Outward name should be unique", create("Related", " Relates To", "x", false));
    // "Depends on" clashes with Depend's inward name.
    assertRefused("Inward name should be unique", create("Needs", "is needed by", "Depends on", true));
    // A null inward name is refused even though the outward one is given.
    assertRefused("Outward and inward names are both required", create("Half", "half of", null, true));
    // A colon is refused in the outward name.
    assertRefused("Outward name shouldn't contain character \":\"", create("Colon", "a:b", "b", true));
  }

  /**
   * A null property deletes the type, a Boolean value is written as a boolean property, and any
   * other value is cast to String.
   */
  private static String change(final String name, final String property, final Object value) {
    return save(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity type = IssueLinkPrototypeImpl.find(name);
        if (property == null) {
          EntityOperations.remove(type);
        } else if (value instanceof Boolean) {
          PrimitiveAssociationSemantics.set(type, property, (Boolean) value, Boolean.class);
        } else {
          PrimitiveAssociationSemantics.set(type, property, (String) value, String.class);
        }
      }
    });
  }

  /**
   * Duplicate and Subtask keep their names, directions and existence; other types may be renamed.
   */
  @Test
  public void duplicateAndSubtaskCannotBeRenamedOrDeleted() {
    // Subtask cannot be renamed.
    assertRefused("Can't rename or change direction type of Subtask", change("Subtask", "name", "Child"));
    // Turning Duplicate undirected is refused.
    assertRefused("Can't rename or change direction type of Duplicate", change("Duplicate", "directed", false));
    // Changing Duplicate's aggregation counts as changing its direction type.
    assertRefused("Can't rename or change direction type of Duplicate", change("Duplicate", "aggregation", false));
    assertRefused("Can't delete Duplicate", change("Duplicate", null, null));
    // Subtask's roles may still change while its name stays the same.
    Assert.assertNull(change("Subtask", "sourceToTarget", "parent of"));
    // An ordinary default type may be renamed.
    Assert.assertNull(change("Relates", "name", "Related"));
  }
}
