/*
 * Keeps a persistent enum of three activity states as stored entities, each tagged by
 * "__ENUM_CONST_NAME__" and cached in a static field. run registers the class and calls init. For
 * each constant, init finds the entity by its tag, creates it if absent or rewrites its display
 * name if present, and then sets INITED. Later init calls return at once only while the cached
 * NORMAL still belongs to the current "transientEntityStore" bean; otherwise the cache is cleared
 * and rebuilt.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.database.BasePersistentClass;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientEntityStore;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ActivityStateImpl extends BasePersistentClass {

  /**
   * These stay null until init has run, and initedForCurrentStore resets them to null when the
   * store changes.
   */
  public static Entity NORMAL;
  public static Entity OVERDUE;
  public static Entity RESOLVED;

  /**
   * Set only as the last step of init, so an init that fails partway leaves it false and the next
   * call redoes all the work.
   */
  private static boolean INITED = false;
  protected static Log log = LogFactory.getLog(ActivityStateImpl.class);


  public void run() {
    DnqUtils.setPersistentClassInstance("ActivityState", this);
    init();
  }

  /**
   * The tag written here is the key that find searches on, and the name is the display label.
   */
  private static Entity constructor(java.lang.String name, java.lang.String enumConstName, Entity _entity) {
    Entity entity;
    if (EntityOperations.equals(_entity, null)) {
      entity = DnqUtils.getCurrentTransientSession().newEntity("ActivityState");
    } else {
      entity = _entity;
    }

    /* Explicit set property */
    PrimitiveAssociationSemantics.set(entity, "name", name, String.class);

    /* Explicit set property */
    PrimitiveAssociationSemantics.set(entity, "__ENUM_CONST_NAME__", enumConstName, String.class);

    return entity;
  }

  /**
   * Rewrites only the display name, so an existing constant keeps its identity and tag; for
   * example, the stored NORMAL entity is found again by "NORMAL" and its name reset to "Normal".
   */
  public static void updateConstructor(java.lang.String name, Entity entity) {
    /* Explicit set property */
    PrimitiveAssociationSemantics.set(entity, "name", name, String.class);

  }

  public static void init() {
    // Checking INITED first means initedForCurrentStore dereferences NORMAL only after a completed
    // init has set it.
    if (INITED && initedForCurrentStore()) {
      return;
    }

    if (log.isDebugEnabled()) {
      log.debug("Init persistent enum [ActivityState]");
    }

    initReferencedEnums();

    /* Create or restore enum const NORMAL */

    NORMAL = find("NORMAL");
    if (EntityOperations.equals(NORMAL, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [NORMAL]");
      }
      NORMAL = constructor("Normal", "NORMAL", null);

    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [NORMAL]");
      }
      updateConstructor("Normal", NORMAL);
    }

    /* Create or restore enum const OVERDUE */

    OVERDUE = find("OVERDUE");
    if (EntityOperations.equals(OVERDUE, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [OVERDUE]");
      }
      OVERDUE = constructor("Overdue", "OVERDUE", null);

    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [OVERDUE]");
      }
      updateConstructor("Overdue", OVERDUE);
    }

    /* Create or restore enum const RESOLVED */

    RESOLVED = find("RESOLVED");
    if (EntityOperations.equals(RESOLVED, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [RESOLVED]");
      }
      RESOLVED = constructor("Resolved", "RESOLVED", null);

    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [RESOLVED]");
      }
      updateConstructor("Resolved", RESOLVED);
    }

    /* Initialize static variables */
    initStaticVariables();

    INITED = true;
  }

  private static boolean initedForCurrentStore() {
    // Compares store objects by reference, so any other store instance counts as not inited.
    TransientEntityStore initedForStore = (TransientEntityStore) NORMAL.getStore();
    boolean res = initedForStore == ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore"));
    // Clearing all three fields makes a stale entity from the old store unreachable until init
    // finds or creates its replacement.
    if (!res) {
      NORMAL = null;
      OVERDUE = null;
      RESOLVED = null;
    }
    return res;
  }

  private static void initStaticVariables() {

  }

  private static void initReferencedEnums() {

  }

  private static Entity find(java.lang.String enumConstName) {

    if (log.isDebugEnabled()) {
      log.debug("Look for enum const [" + enumConstName + "]");
    }

    // If several entities share the tag, the first is used; if there are none, null tells init to
    // create one.
    Iterable<Entity> entities = new TreeKeepingEntityIterable(null, "ActivityState", new QueryTree.PropertyEqual("__ENUM_CONST_NAME__", enumConstName));
    if (QueryOperations.isEmpty(entities)) {
      return null;
    } else {
      return QueryOperations.getFirst(entities);
    }
  }

}
