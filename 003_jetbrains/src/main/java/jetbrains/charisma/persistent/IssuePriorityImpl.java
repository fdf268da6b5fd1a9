/*
 * Maps the persistent enum "IssuePriority" onto stored entities, each with a display name, an
 * integer rank from 0 to 4 and a constant-name marker. run registers this instance with DnqUtils
 * and calls init. init finds each of the five constants by its marker, creates it in the current
 * transient session if it is absent or rewrites its name and rank if it exists, and caches the
 * entities in static fields. The cache is reused only while MINOR belongs to the store currently
 * registered as "transientEntityStore". The remaining methods move between priorities by rank or
 * look them up by rank or name.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientEntityStore;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.SortOperations;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IssuePriorityImpl extends BasePersistentClassImpl {

  /**
   * The static cache is filled by init. It is null before the first init and is cleared by
   * initedForCurrentStore when the store has changed.
   */
  public static Entity MINOR;
  public static Entity NORMAL;
  public static Entity MAJOR;
  public static Entity CRITICAL;
  public static Entity SHOW_STOPPER;
  /**
   * Becomes true only as the last step of init, so a later init call checks the store instead of
   * rebuilding at once.
   */
  private static boolean INITED = false;
  protected static Log log = LogFactory.getLog(IssuePriorityImpl.class);

  public void run() {
    DnqUtils.setPersistentClassInstance("IssuePriority", this);
    init();
  }

  /**
   * Builds the path from the trimmed name, so "Show-stopper" gives
   * "images/prority/Show-stopper.png". A priority with no name gives "<no priority>.png".
   */
  public String getIconUrl(final Entity priority) {
    return "images/prority/" + ((String)PrimitiveAssociationSemantics.get(priority, "name", String.class, "<no priority>")).trim() + ".png";
  }

  /**
   * At SHOW_STOPPER the same entity comes back. Otherwise the result is the entity whose rank is
   * one higher, so Normal (1) leads to the entity ranked 2. The highest check goes through the
   * instance registered for the entity's type, not through this object.
   */
  public Entity next(final Entity priority) {
    if (((IssuePriorityImpl)DnqUtils.getPersistentClassInstance(priority, "IssuePriority")).highest(priority)) {
      return priority;
    }
    // A missing rank is read as -1, so the query then looks for rank 0.
    Iterable<Entity> issuePriorities = new TreeKeepingEntityIterable(null, "IssuePriority", new QueryTree.PropertyEqual("priority", (Integer)PrimitiveAssociationSemantics.get(priority, "priority", Integer.class, -1) + 1));
    return QueryOperations.getFirst(issuePriorities);
  }

  /**
   * Mirrors next: at MINOR the same entity comes back, otherwise the result is the entity ranked
   * one lower, so Major (2) leads to rank 1.
   */
  public Entity prev(final Entity priority) {
    if (((IssuePriorityImpl)DnqUtils.getPersistentClassInstance(priority, "IssuePriority")).lowest(priority)) {
      return priority;
    }
    Iterable<Entity> issuePriorities = new TreeKeepingEntityIterable(null, "IssuePriority", new QueryTree.PropertyEqual("priority", (Integer)PrimitiveAssociationSemantics.get(priority, "priority", Integer.class, -1) - 1));
    return QueryOperations.getFirst(issuePriorities);
  }

  /**
   * Compares against the cached constant, so the answer depends on init having run for the current
   * store.
   */
  public boolean highest(final Entity priority) {
    return EntityOperations.equals(priority, SHOW_STOPPER);
  }

  public boolean lowest(final Entity priority) {
    return EntityOperations.equals(priority, MINOR);
  }

  /**
   * Reuses correctType when it is given, and otherwise creates a new entity in the current
   * transient session. In either case it sets all three properties. init always passes null here.
   */
  private static Entity constructor(final String name, final int priority, final String enumConstName, final Entity correctType) {
    Entity result = null;
    if (EntityOperations.equals(correctType, null)) {
      result = DnqUtils.getCurrentTransientSession().newEntity("IssuePriority");
    } else {
      result = correctType;
    }
    final Entity fresult = result;
    PrimitiveAssociationSemantics.set(fresult, "name", name, String.class);
    PrimitiveAssociationSemantics.set(fresult, "priority", priority, Integer.class);
    PrimitiveAssociationSemantics.set(fresult, "__ENUM_CONST_NAME__", enumConstName, String.class);
    return fresult;
  }

  /**
   * Leaves the constant-name marker unchanged, because find located this entity by that marker.
   */
  public static void updateConstructor(final String name, final int priority, final Entity constInstance) {
    Entity fInstance = constInstance;
    PrimitiveAssociationSemantics.set(fInstance, "name", name, String.class);
    PrimitiveAssociationSemantics.set(fInstance, "priority", priority, Integer.class);
  }

  public static void init() {
    // An earlier init is reused only if the cached entities belong to the current store. Otherwise
    // control falls through and every constant is found or created again.
    if (INITED) {
      if (initedForCurrentStore()) return;
    }
    if (log.isDebugEnabled()) {
      log.debug("Init persistent enum [IssuePriority]");
    }

    initReferencedEnums();

    // Each constant follows the same find-or-create step. Updating an entity that already exists
    // keeps its stored name and rank equal to the values written here.
    MINOR = find("MINOR");
    if (EntityOperations.equals(MINOR, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [MINOR]");
      }
      MINOR = constructor("Minor", 0, "MINOR", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [MINOR]");
      }
      updateConstructor("Minor", 0, MINOR);
    }

    NORMAL = find("NORMAL");
    if (EntityOperations.equals(NORMAL, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [NORMAL]");
      }
      NORMAL = constructor("Normal", 1, "NORMAL", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [NORMAL]");
      }
      updateConstructor("Normal", 1, NORMAL);
    }

    MAJOR = find("MAJOR");
    if (EntityOperations.equals(MAJOR, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [MAJOR]");
      }
      MAJOR = constructor("Major", 2, "MAJOR", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [MAJOR]");
      }
      updateConstructor("Major", 2, MAJOR);
    }

    CRITICAL = find("CRITICAL");
    if (EntityOperations.equals(CRITICAL, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [CRITICAL]");
      }
      CRITICAL = constructor("Critical", 3, "CRITICAL", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [CRITICAL]");
      }
      updateConstructor("Critical", 3, CRITICAL);
    }

    SHOW_STOPPER = find("SHOW_STOPPER");
    if (EntityOperations.equals(SHOW_STOPPER, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [SHOW_STOPPER]");
      }
      SHOW_STOPPER = constructor("Show-stopper", 4, "SHOW_STOPPER", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [SHOW_STOPPER]");
      }
      updateConstructor("Show-stopper", 4, SHOW_STOPPER);
    }

    initStaticVariables();

    // The flag is set last, so if any step above throws, it stays false and the next call repeats
    // the whole setup.
    INITED = true;
  }

  private static boolean initedForCurrentStore() {
    // MINOR stands in for all five constants. It is non-null whenever INITED is true, because a
    // completed init has always assigned it. The stores are compared by reference.
    TransientEntityStore initedForStore = (TransientEntityStore)MINOR.getStore();
    boolean res = initedForStore == ServiceLocator.getBean("transientEntityStore");
    if (!res) {
      MINOR = null;
      NORMAL = null;
      MAJOR = null;
      CRITICAL = null;
      SHOW_STOPPER = null;
    }
    return res;
  }

  private static void initStaticVariables() {
  }

  private static void initReferencedEnums() {
  }

  /**
   * Queries by the marker and returns null when no entity has it. Otherwise it returns the first
   * match.
   */
  private static Entity find(final String enumConstName) {
    if (log.isDebugEnabled()) {
      log.debug("Look for enum const [" + enumConstName + "]");
    }
    Iterable<Entity> result = new TreeKeepingEntityIterable(null, "IssuePriority", new QueryTree.PropertyEqual("__ENUM_CONST_NAME__", enumConstName));
    if (QueryOperations.isEmpty(result)) {
      return null;
    } else {
      return QueryOperations.getFirst(result);
    }
  }

  /**
   * Sorts every IssuePriority by its "priority" property. The selector supplies the rank as the
   * sort key, with -1 for a missing rank.
   */
  public static Iterable<Entity> getSortedPriorities() {
    Iterable<Entity> priorities = SortOperations.sort("IssuePriority", "priority", null, SortOperations.toComparator(new ISelector<Entity, Comparable>() {

      public Comparable select(Entity it) {
        return (Integer)PrimitiveAssociationSemantics.get(it, "priority", Integer.class, -1);
      }

    }), false);
    return priorities;
  }

  /**
   * Returns the first entity with exactly this rank, so 3 gives Critical once init has run.
   */
  public static Entity findPriority(final int priority) {
    Iterable<Entity> priorities = new TreeKeepingEntityIterable(null, "IssuePriority", new QueryTree.PropertyEqual("priority", priority));
    return QueryOperations.getFirst(priorities);
  }

  /**
   * Loads every priority and filters them in memory, ignoring case, so "critical" matches
   * "Critical". An entity with no name is compared as "<no priority>".
   */
  public static Entity findPriority(final String name) {
    Iterable<Entity> priorities = new TreeKeepingEntityIterable(null, "IssuePriority", new QueryTree.GetAll());
    priorities = Sequence.fromIterable(priorities).where(new IWhereFilter<Entity>() {

      public boolean accept(Entity it) {
        return ((String)PrimitiveAssociationSemantics.get(it, "name", String.class, "<no priority>")).equalsIgnoreCase(name);
      }

    });
    return QueryOperations.getFirst(priorities);
  }

}
