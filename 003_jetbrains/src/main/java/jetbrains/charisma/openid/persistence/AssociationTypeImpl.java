/*
 * Keeps four persistent "AssociationType" entities that act as enum constants, each found by its
 * stored "__ENUM_CONST_NAME__" and carrying a "type" string and an "isPrivate" flag. init() looks
 * up each constant by name, creates it in the current transient session when it is absent or
 * rewrites its type and flag when it exists, then marks the class as initialised. The work is
 * repeated when the cached HMAC_SHA1 entity belongs to a different store than the
 * "transientEntityStore" bean. fromString() calls init(), then lazily builds one map from type
 * string to entity for each privacy flag and answers lookups from it. run() registers the instance
 * under "AssociationType" before initialising.
 */
package jetbrains.charisma.openid.persistence;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientEntityStore;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashMap;
import java.util.Map;

import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.openid4java.association.AssociationException;

public class AssociationTypeImpl extends BasePersistentClassImpl {
protected static Log log = LogFactory.getLog(AssociationTypeImpl.class);

  public void run() {
    DnqUtils.setPersistentClassInstance("AssociationType", this);
    init();
  }

  public static Entity HMAC_SHA1;
  public static Entity HMAC_SHA256;
  public static Entity HMAC_SHA1_PRIVATE;
  public static Entity HMAC_SHA256_PRIVATE;
  /**
   * Type-string-to-entity lookup tables, null until the first fromString call for that flag and
   * reset to null when the store changes; volatile so the double-checked locking in fromString
   * sees a fully assigned map.
   */
  private static volatile Map<String, Entity> PUBLIC_ASSOCIATIONS;
  private static volatile Map<String, Entity> PRIVATE_ASSOCIATIONS;
  /**
   * Lock objects for the two lazy maps, one for each flag; they are recreated on every init that
   * does not return early.
   */
  private static Object SYNC_OBJECT_1;
  private static Object SYNC_OBJECT_2;
  /**
   * Set only after all four constants are assigned; it stays true even when initedForCurrentStore
   * clears the cached entities.
   */
  private static boolean INITED = false;

  /**
   * Creates a new entity in the current transient session when none is given, then writes all
   * three properties including the enum const name that find() searches on.
   */
  private static Entity constructor(final String type, final boolean isPrivate, final String enum_const_name, Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      entity = DnqUtils.getCurrentTransientSession().newEntity("AssociationType");
    }
    PrimitiveAssociationSemantics.set(entity, "type", type, String.class);
    PrimitiveAssociationSemantics.set(entity, "isPrivate", isPrivate, Boolean.class);
    PrimitiveAssociationSemantics.set(entity, "__ENUM_CONST_NAME__", enum_const_name, String.class);
    return entity;
  }

  /**
   * Leaves "__ENUM_CONST_NAME__" untouched, because init reaches this only after find() has
   * already located the entity by that name.
   */
  public static void updateConstructor(final String type, final boolean isPrivate, Entity entity) {
    PrimitiveAssociationSemantics.set(entity, "type", type, String.class);
    PrimitiveAssociationSemantics.set(entity, "isPrivate", isPrivate, Boolean.class);
  }

  public static void init() {
    // initedForCurrentStore runs only when INITED is true, so HMAC_SHA1 has been assigned by then;
    // when the store has changed it clears the cache and init falls through to rebuild every
    // constant.
    if (INITED && initedForCurrentStore()) {
      return;
    }
    if (log.isDebugEnabled()) {
      log.debug("Init persistent enum [AssociationType]");
    }
    initReferencedEnums();
    // The public and private constants share the type strings "HMAC-SHA1" and "HMAC-SHA256" and
    // differ only in isPrivate, which is why fromString keeps a separate map for each flag.
    HMAC_SHA1 = find("HMAC_SHA1");
    if (EntityOperations.equals(HMAC_SHA1, null)) {
    if (log.isDebugEnabled()) {
      log.debug("Create enum const [HMAC_SHA1]");
    }
      HMAC_SHA1 = constructor("HMAC-SHA1", false, "HMAC_SHA1", null);
    } else {
    if (log.isDebugEnabled()) {
      log.debug("Update enum const [HMAC_SHA1]");
    }
      updateConstructor("HMAC-SHA1", false, HMAC_SHA1);
    }
    HMAC_SHA256 = find("HMAC_SHA256");
    if (EntityOperations.equals(HMAC_SHA256, null)) {
    if (log.isDebugEnabled()) {
      log.debug("Create enum const [HMAC_SHA256]");
    }
      HMAC_SHA256 = constructor("HMAC-SHA256", false, "HMAC_SHA256", null);
    } else {
    if (log.isDebugEnabled()) {
      log.debug("Update enum const [HMAC_SHA256]");
    }
      updateConstructor("HMAC-SHA256", false, HMAC_SHA256);
    }
    HMAC_SHA1_PRIVATE = find("HMAC_SHA1_PRIVATE");
    if (EntityOperations.equals(HMAC_SHA1_PRIVATE, null)) {
    if (log.isDebugEnabled()) {
      log.debug("Create enum const [HMAC_SHA1_PRIVATE]");
    }
      HMAC_SHA1_PRIVATE = constructor("HMAC-SHA1", true, "HMAC_SHA1_PRIVATE", null);
    } else {
    if (log.isDebugEnabled()) {
      log.debug("Update enum const [HMAC_SHA1_PRIVATE]");
    }
      updateConstructor("HMAC-SHA1", true, HMAC_SHA1_PRIVATE);
    }
    HMAC_SHA256_PRIVATE = find("HMAC_SHA256_PRIVATE");
    if (EntityOperations.equals(HMAC_SHA256_PRIVATE, null)) {
    if (log.isDebugEnabled()) {
      log.debug("Create enum const [HMAC_SHA256_PRIVATE]");
    }
      HMAC_SHA256_PRIVATE = constructor("HMAC-SHA256", true, "HMAC_SHA256_PRIVATE", null);
    } else {
    if (log.isDebugEnabled()) {
      log.debug("Update enum const [HMAC_SHA256_PRIVATE]");
    }
      updateConstructor("HMAC-SHA256", true, HMAC_SHA256_PRIVATE);
    }
    initStaticVariables();
    INITED = true;
  }

  private static boolean initedForCurrentStore() {
    // Reference comparison between the store that holds the cached HMAC_SHA1 and the store bean
    // currently returned by the ServiceLocator.
    boolean res = (TransientEntityStore) HMAC_SHA1.getStore() == (TransientEntityStore) ServiceLocator.getBean("transientEntityStore");
    if (!res) {
      HMAC_SHA1 = null;
      HMAC_SHA256 = null;
      HMAC_SHA1_PRIVATE = null;
      HMAC_SHA256_PRIVATE = null;
      PUBLIC_ASSOCIATIONS = null;
      PRIVATE_ASSOCIATIONS = null;
    }
    return res;
  }

  private static void initStaticVariables() {
    SYNC_OBJECT_1 = new Object();
    SYNC_OBJECT_2 = new Object();
  }

  private static void initReferencedEnums() {
  }

  private static Entity find(final String enum_const_name) {
    if (log.isDebugEnabled()) {
      log.debug("Look for enum const [" + enum_const_name + "]");
    }
    // A null source queries all "AssociationType" entities; the first match is returned, or null
    // when there is none.
    Iterable<Entity> entities = new TreeKeepingEntityIterable(null, "AssociationType", new QueryTree.PropertyEqual("__ENUM_CONST_NAME__", enum_const_name));
    if (QueryOperations.isEmpty(entities)) {
      return null;
    }
    return (Entity) QueryOperations.getFirst(entities);
  }

  public static Entity fromString(final String type, final boolean isPrivate) throws AssociationException {
    // the constants are made in the caller's session the first time one is asked for
    init();
    Entity result;
    if (isPrivate) {
      if (PRIVATE_ASSOCIATIONS == null) {
        synchronized (SYNC_OBJECT_2) {
          if (PRIVATE_ASSOCIATIONS == null) {
            // Filled in a local map and published to the field only when complete, so readers that
            // skip the lock never see a partial map.
            Map<String, Entity> associations = MapSequence.fromMap(new HashMap());
            // With the four constants this gives "HMAC-SHA1" → HMAC_SHA1_PRIVATE and "HMAC-SHA256"
            // → HMAC_SHA256_PRIVATE; if two entities share a type, the one iterated later wins.
            for (Entity associationType : new TreeKeepingEntityIterable(null, "AssociationType", new QueryTree.PropertyEqual("isPrivate", Boolean.TRUE))) {
              MapSequence.fromMap(associations).put((String)PrimitiveAssociationSemantics.get(associationType, "type", String.class, null), associationType);
            }
            PRIVATE_ASSOCIATIONS = associations;
          }
        }
      }
      result = MapSequence.fromMap(PRIVATE_ASSOCIATIONS).get(type);
    } else {
      if (PUBLIC_ASSOCIATIONS == null) {
        synchronized (SYNC_OBJECT_1) {
          if (PUBLIC_ASSOCIATIONS == null) {
            Map<String, Entity> associations = MapSequence.fromMap(new HashMap());
            // The public map takes every entity whose isPrivate is not TRUE, so an entity with the
            // flag unset counts as public.
            for (Entity associationType : new TreeKeepingEntityIterable(null, "AssociationType", new QueryTree.UnaryNot(new QueryTree.PropertyEqual("isPrivate", Boolean.TRUE)))) {
              MapSequence.fromMap(associations).put((String)PrimitiveAssociationSemantics.get(associationType, "type", String.class, null), associationType);
            }
            PUBLIC_ASSOCIATIONS = associations;
          }
        }
      }
      result = MapSequence.fromMap(PUBLIC_ASSOCIATIONS).get(type);
    }
    // For example, fromString("HMAC-SHA512", false) finds no key in the public map and throws.
    if (EntityOperations.equals(result, null)) {
      throw new AssociationException("Unknown association type: " + type);
    }
    return result;
  }
}
