/*
 * Keeps a persistent enum of activity types, currently one constant, as a stored entity tagged by
 * "__ENUM_CONST_NAME__" and cached in a static field. run registers the class and calls init. init
 * finds the constant by its tag and either creates it with its description or rewrites the
 * description of the existing entity. After a full init, later calls return at once unless the
 * cached entity belongs to a store other than the current "transientEntityStore" bean; in that
 * case the field is cleared and init repeats.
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

public class ActivityTypeImpl extends BasePersistentClass {

  /**
   * Null until init has run, and reset to null by initedForCurrentStore on a store change.
   */
  public static Entity ASSIGN_ISSUE_TO_DEVELOPER;

  private static boolean INITED = false;
  protected static Log log = LogFactory.getLog(ActivityTypeImpl.class);


  public void run() {
    DnqUtils.setPersistentClassInstance("ActivityType", this);
    init();
  }

  /**
   * The description is the label, and the tag is what find matches on.
   */
  private static Entity constructor(java.lang.String description, java.lang.String enumConstName, Entity _entity) {
    Entity entity;
    if (EntityOperations.equals(_entity, null)) {
      entity = DnqUtils.getCurrentTransientSession().newEntity("ActivityType");
    } else {
      entity = _entity;
    }

    /* Explicit set property */
    PrimitiveAssociationSemantics.set(entity, "description", description, String.class);

    /* Explicit set property */
    PrimitiveAssociationSemantics.set(entity, "__ENUM_CONST_NAME__", enumConstName, String.class);

    return entity;
  }

  /**
   * Changes only the description, leaving the tag that find relies on untouched.
   */
  public static void updateConstructor(java.lang.String description, Entity entity) {
    /* Explicit set property */
    PrimitiveAssociationSemantics.set(entity, "description", description, String.class);

  }

  public static void init() {
    // The short-circuit on INITED keeps initedForCurrentStore from reading the still-null constant
    // before the first init.
    if (INITED && initedForCurrentStore()) {
      return;
    }

    if (log.isDebugEnabled()) {
      log.debug("Init persistent enum [ActivityType]");
    }

    initReferencedEnums();

    /* Create or restore enum const ASSIGN_ISSUE_TO_DEVELOPER */

    ASSIGN_ISSUE_TO_DEVELOPER = find("ASSIGN_ISSUE_TO_DEVELOPER");
    if (EntityOperations.equals(ASSIGN_ISSUE_TO_DEVELOPER, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [ASSIGN_ISSUE_TO_DEVELOPER]");
      }
      ASSIGN_ISSUE_TO_DEVELOPER = constructor("Assign issue to developer", "ASSIGN_ISSUE_TO_DEVELOPER", null);

    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [ASSIGN_ISSUE_TO_DEVELOPER]");
      }
      updateConstructor("Assign issue to developer", ASSIGN_ISSUE_TO_DEVELOPER);
    }

    /* Initialize static variables */
    initStaticVariables();

    // Set last, so an exception above leaves the class to reinitialize on the next call.
    INITED = true;
  }

  private static boolean initedForCurrentStore() {
    // Reference comparison: the cached constant is valid only for the exact store instance the
    // locator currently returns.
    TransientEntityStore initedForStore = (TransientEntityStore) ASSIGN_ISSUE_TO_DEVELOPER.getStore();
    boolean res = initedForStore == ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore"));
    if (!res) {
      ASSIGN_ISSUE_TO_DEVELOPER = null;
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

    // The first match wins when several exist; if there is none, the result is null.
    Iterable<Entity> entities = new TreeKeepingEntityIterable(null, "ActivityType", new QueryTree.PropertyEqual("__ENUM_CONST_NAME__", enumConstName));
    if (QueryOperations.isEmpty(entities)) {
      return null;
    } else {
      return QueryOperations.getFirst(entities);
    }
  }

}
