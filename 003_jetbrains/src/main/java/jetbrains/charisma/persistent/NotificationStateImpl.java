/*
 * Keeps the stored enum NotificationState, which has one constant, UNREAD, held as an entity in
 * the store and cached in a static field. run registers this instance under "NotificationState"
 * and then calls init. init looks the constant up by its stored __ENUM_CONST_NAME__ property,
 * creates it in the current transient session if it is not found, and caches it in UNREAD. A later
 * init does nothing only when it has already run and the cached entity belongs to the store now
 * registered as "transientEntityStore". Otherwise the cache is cleared and the lookup runs again.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientEntityStore;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NotificationStateImpl extends BasePersistentClassImpl {
  public static Entity UNREAD;

  public void run() {
    DnqUtils.setPersistentClassInstance("NotificationState", this);
    init();
  }

  /**
   * Reuses the given entity, or creates a new NotificationState entity when it is null. It then
   * stamps the constant name, which is the property find searches on.
   */
  private static Entity constructor(String enumConstName, Entity _entity) {
    Entity entity;

    if (EntityOperations.equals(_entity, null)) {
      entity = DnqUtils.getCurrentTransientSession().newEntity("NotificationState");
    } else {
      entity = _entity;
    }

    PrimitiveAssociationSemantics.set(entity, "__ENUM_CONST_NAME__", enumConstName, String.class);

    return entity;
  }

  public static void updateConstructor(Entity entity) {
  }

  //------------------------------------------------- initializing methods -------------------------------------------------
  private static boolean INITED = false;

  public static void init() {
    // initedForCurrentStore is reached only when INITED is true, so UNREAD has already been set
    // and is safe to dereference there.
    if (INITED && initedForCurrentStore()) {
      return;
    }
    if (log.isDebugEnabled()) {
      log.debug("Init persistent enum [NotificationState]");
    }
    initReferencedEnums();
    UNREAD = find("UNREAD");
    if (EntityOperations.equals(UNREAD, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [UNREAD]");
      }
      UNREAD = constructor("UNREAD", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [UNREAD]");
      }
      // updateConstructor is empty here, so a found UNREAD is kept exactly as stored.
      updateConstructor(UNREAD);
    }
    initStaticVariables();
    INITED = true;
  }

  private static boolean initedForCurrentStore() {
    // Compares the two stores by reference. If the registered store bean has been replaced, the
    // cached entity points into the old store and is dropped.
    boolean res = ((TransientEntityStore) UNREAD.getStore()) == ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore"));
    if (!res) {
      NotificationStateImpl.UNREAD = null;
    }

    return res;
  }

  private static void initStaticVariables() {
  }

  private static void initReferencedEnums() {
  }

  private static Entity find(String enumConstName) {
    if (log.isDebugEnabled()) {
      log.debug("Look for enum const [" + enumConstName + "]");
    }
    // Queries every NotificationState entity whose constant-name property equals the argument. It
    // returns the first match, or null when there is none.
    Iterable<Entity> s = new TreeKeepingEntityIterable(null, "NotificationState", new QueryTree.PropertyEqual("__ENUM_CONST_NAME__", enumConstName));
    if (QueryOperations.isEmpty(s)) {
      return null;
    }
    return QueryOperations.getFirst(s);
  }

  protected static Log log = LogFactory.getLog(NotificationStateImpl.class);
}
