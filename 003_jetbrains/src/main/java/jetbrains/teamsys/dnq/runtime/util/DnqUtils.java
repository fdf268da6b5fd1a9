/*
 * Starts the transient entity layer from beans looked up through ServiceLocator, and offers static
 * helpers over it. initModelMetaData runs a fixed sequence: it registers the store and metadata,
 * runs the entity initializers, builds the unique-key indexes unless they are postponed, applies
 * migrations and then starts the events multiplexer. Several steps wrap their work in a transient
 * session and commit or abort it only when the calling thread had none before. The remaining
 * helpers find the current sessions, walk the metadata supertype chain for type checks and casts,
 * and convert entities to and from versioned persistent ids.
 */
package jetbrains.teamsys.dnq.runtime.util;

import jetbrains.exodus.core.dataStructures.hash.HashSet;
import jetbrains.exodus.entitystore.PersistentEntityId;
import jetbrains.exodus.entitystore.EntityRemovedInDatabaseException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.metadata.EntityMetaData;
import jetbrains.exodus.entitystore.EntityStore;
import jetbrains.exodus.database.Index;
import jetbrains.exodus.entitystore.metadata.ModelMetaData;
import jetbrains.exodus.entitystore.StoreTransaction;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.PersistentStoreTransaction;
import jetbrains.teamsys.dnq.runtime.queries.EnumConst;
import com.jetbrains.teamsys.dnq.database.EntityInstanceRegistry;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.Set;

import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.migration.DNQMigrationsContainer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DnqUtils {

  protected static Log log = LogFactory.getLog(DnqUtils.class);

  public static void initModelMetaData() {
    initModelMetaData(false);
  }

  /**
   * The order matters: the store and its metadata must be registered before the initializers run,
   * because those open sessions against that store. With postpone true, the unique indexes stay
   * postponed until initUniqueProperties is called, which clears the flag.
   */
  public static void initModelMetaData(boolean postpone) {
    // Postpone indexes
    TransientStoreUtil.setPostponeUniqueIndexes(postpone);

    // Setup default transient store
    TransientStoreUtil.setTransientEntityStore((TransientEntityStore) ServiceLocator.getBean("transientEntityStore"));

    // Init meta data
    ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).setModelMetaData((ModelMetaData) ServiceLocator.getBean("modelMetaData"));

    // Execute initializers
    executeInitializers();

    // Init unique properties
    if (!postpone) {
      initUniqueProperties();
    }

    // Apply merges and migrations
    applyMigrations();

    // Init events multiplexer
    initEventsMultiplexer();
  }
  
  /**
   * Runs every entity's initializer and then fetches every persistent enum constant, all inside
   * one transient session. Any checked Throwable is rethrown wrapped in a RuntimeException.
   */
  private static void executeInitializers() {
    if (log.isInfoEnabled()) {
      log.info("Execute entities initializers");
    }
    if (true) {
      // True when the thread had no session beforehand; only in that case is the session aborted
      // on failure and committed in the finally block.
      final boolean $nt$9066_0 = getCurrentTransientSession() == null;
      final TransientStoreSession ts19066_0 = beginTransientSession("executeInitializers_0");
      try {
        {
          for (EntityMetaData emd : Sequence.fromIterable(((ModelMetaData) ServiceLocator.getBean("modelMetaData")).getEntitiesMetaData())) {
            if (emd.getInitializer() != null) {
              emd.getInitializer().run();
            }
          }
          // persistent enum constants get their entities once, here, rather than in whichever session asks first
          for (EnumConst.Container container : EnumConst.getContainers()) {
            for (EnumConst constant : container.getAll()) {
              constant.get();
            }
          }
        }
      } catch (Throwable _ex_) {
        if ($nt$9066_0) {
          TransientStoreUtil.abort(_ex_, ts19066_0);
        }
        if (_ex_ instanceof RuntimeException) {
          throw (RuntimeException) _ex_;
        }
        throw new RuntimeException(_ex_);
      } finally {
        if ($nt$9066_0) {
          TransientStoreUtil.commit(ts19066_0);
        }
      }
    }
  }

  /**
   * Collects the indexes of every entity into one set, so an index shared by several entities is
   * applied once, and hands the set to the current persistent transaction. On any
   * RuntimeException, all unique-key indexes are replaced by an empty set before the exception is
   * rethrown.
   */
  public static void initUniqueProperties() {
    if (log.isInfoEnabled()) {
      log.info("Init indexes for unique properties and composite keys");
    }
    try {
      final Set<Index> indexes = new HashSet<Index>();
      for (EntityMetaData entity : Sequence.fromIterable(((ModelMetaData) ServiceLocator.getBean("modelMetaData")).getEntitiesMetaData())) {
        indexes.addAll(entity.getIndexes());
      }
      if (true) {
        final boolean $nt$9066_1 = getCurrentTransientSession() == null;
        // Joins the caller's session when there is one; otherwise it starts its own and is
        // responsible for committing or aborting it.
        final TransientStoreSession ts19066_1 = ($nt$9066_1 ? beginTransientSession("initUniqueProperties_0") : getCurrentTransientSession());
        try {
          {
            ((PersistentStoreTransaction) getCurrentPersistentSession()).updateUniqueKeyIndices(indexes);
          }
        } catch (Throwable _ex_) {
          if ($nt$9066_1) {
            TransientStoreUtil.abort(_ex_, ts19066_1);
          }
          if (_ex_ instanceof RuntimeException) {
            throw (RuntimeException) _ex_;
          }
          throw new RuntimeException(_ex_);
        } finally {
          if ($nt$9066_1) {
            TransientStoreUtil.commit(ts19066_1);
          }
        }
      }
      // Reached only after the index update succeeded, so a failure leaves the postponement flag
      // as it was.
      TransientStoreUtil.setPostponeUniqueIndexes(false);
    } catch (RuntimeException re) {
      removeUniquePropertyIndexes();
      throw re;
    }
  }

  /**
   * Replaces the unique-key index set of the current persistent transaction with an empty one. It
   * uses the same join-or-own session pattern as initUniqueProperties.
   */
  public static void removeUniquePropertyIndexes() {
    if (true) {
      final boolean $nt$9066_2 = getCurrentTransientSession() == null;
      final TransientStoreSession ts19066_2 = ($nt$9066_2 ? beginTransientSession("removeUniquePropertyIndexes_0") : getCurrentTransientSession());
      try {
        {
          ((PersistentStoreTransaction) getCurrentPersistentSession()).updateUniqueKeyIndices(new HashSet<Index>());
        }
      } catch (Throwable _ex_) {
        if ($nt$9066_2) {
          TransientStoreUtil.abort(_ex_, ts19066_2);
        }
        if (_ex_ instanceof RuntimeException) {
          throw (RuntimeException) _ex_;
        }
        throw new RuntimeException(_ex_);
      } finally {
        if ($nt$9066_2) {
          TransientStoreUtil.commit(ts19066_2);
        }
      }
    }
  }

  /**
   * The migrations container is optional: when the bean is missing, only a warning is logged and
   * startup goes on.
   */
  private static void applyMigrations() {
    //noinspection ConstantConditions
    DNQMigrationsContainer migrationsContainer = (DNQMigrationsContainer) ServiceLocator.getOptionalBean("dnqMigrationsContainer");
    if (migrationsContainer == null) {
      if (log.isWarnEnabled()) {
        log.warn("dnqMigrationsContainer bean wasn't found");
      }
    } else {
      migrationsContainer.applyMigrations();
    }
  }

  /**
   * The shared multiplexer is initialised before it is registered as a store listener, so it is
   * ready when the first event arrives.
   */
  private static void initEventsMultiplexer() {
    EventsMultiplexer eventsMultiplexer = EventsMultiplexer.getInstance();
    eventsMultiplexer.init();
    ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).addListener(eventsMultiplexer);
  }

  /**
   * Null when the calling thread has no open transient session; the session helpers use this to
   * decide whether they own a session.
   */
  public static TransientStoreSession getCurrentTransientSession() {
    return ((TransientEntityStore) getTransientStore()).getThreadSession();
  }

  public static EntityStore getTransientStore() {
    return (TransientEntityStore) ServiceLocator.getBean("transientEntityStore");
  }

  /**
   * Returns the persistent store's transaction for the current thread, which the index methods
   * cast to PersistentStoreTransaction.
   */
  public static StoreTransaction getCurrentPersistentSession() {
    return ((EntityStore) ServiceLocator.getBean("persistentEntityStore")).getCurrentTransaction();
  }

  public static ModelMetaData getModelMetaData() {
    return ((TransientEntityStore) getTransientStore()).getModelMetaData();
  }

  /**
   * Starts a new session on the transient store and attaches the configured query cancelling
   * policy, if there is one.
   */
  public static TransientStoreSession beginTransientSession(String context, Object threadSessionKey) {
    TransientStoreSession result = ((TransientEntityStore) getTransientStore()).beginSession();
    computePolicy(result);
    return result;
  }

  /**
   * Same as beginTransientSession, but opens the store's deferred kind of session.
   */
  public static TransientStoreSession beginTransientDeferredSession(String context, Object threadSessionKey) {
    TransientStoreSession result = ((TransientEntityStore) getTransientStore()).beginDeferredSession();
    computePolicy(result);
    return result;
  }

  public static TransientStoreSession beginTransientSession() {
    return beginTransientSession("transientSession");
  }

  public static TransientStoreSession beginTransientSession(String context) {
    return beginTransientSession(context, new Object());
  }

  /**
   * Chooses between a deferred and a normal session; each call creates a fresh key object.
   */
  public static TransientStoreSession beginTransientSession(String context, boolean deferred) {
    Object key = new Object();
    return deferred ? beginTransientDeferredSession(context, key) : beginTransientSession(context, key);
  }

  /**
   * The key passed in must be the TransientStoreSession itself. It is cast, resumed on the store
   * and given the cancelling policy again.
   */
  public static TransientStoreSession resumeTransientSession(Object threadSessionKey) {
    TransientStoreSession result = (TransientStoreSession) threadSessionKey;
    ((TransientEntityStore) getTransientStore()).resumeSession(result);
    computePolicy(result);
    return result;
  }

  public static void resumeTransientSession(TransientStoreSession session) {
    resumeTransientSession(session, 0);
  }

  /**
   * Resumes the session on the store and applies the cancelling policy again, as a new session
   * gets it.
   */
  public static void resumeTransientSession(TransientStoreSession session, int savePointIndex) {
    ((TransientEntityStore) getTransientStore()).resumeSession(session);
    computePolicy(session);
  }

  public static void setPersistentClassInstance(String entityQueryType, Object pe) {
    EntityInstanceRegistry.setEntityInstance(entityQueryType, pe);
  }

  /**
   * Unchecked cast: the caller's expected type T is not verified here, so a mismatch shows up as a
   * ClassCastException where the result is used.
   */
  public static <T> T getPersistentClassInstance(String entityQueryType) {
    return (T) EntityInstanceRegistry.getEntityInstance(entityQueryType);
  }

  public static <T> T getPersistentClassInstance(Entity e, String defaultTypeName) {
    return (T) EntityInstanceRegistry.getEntityInstance(e, defaultTypeName);
  }

  public static void setPersistentEnumContainer(String entityType, EnumConst.Container container) {
    EnumConst.setContainer(entityType, container);
  }

  /**
   * False for null and for any object that is not an Entity; otherwise it passes the entity's type
   * name to isTypeOf.
   */
  public static boolean _instanceOf(Object o, String type) {
    return (o instanceof Entity) && isTypeOf(((Entity) o).getType(), type);
  }

  /**
   * Walks up the supertype chain from type until it meets isTypeOf. For example, with B extending
   * A, isTypeOf("B", "A") checks B, moves to A and returns true. A type unknown to the metadata
   * ends the walk with false.
   */
  public static boolean isTypeOf(String type, String isTypeOf) {
    if (type == null) {
      return false;
    }
    String currType = type;

    ModelMetaData model = DnqUtils.getModelMetaData();
    do {
      if (currType.equals(isTypeOf)) {
        return true;
      }
      EntityMetaData emd = model.getEntityMetaData(currType);
      if (emd == null) {
        // if this happens check metadata
        return false;
      }
      currType = emd.getSuperType();
    } while (currType != null);
    return false;
  }

  /**
   * Null passes through as null; an object of the wrong type throws ClassCastException with its
   * toString in the message.
   */
  public static Entity cast(Object e, String type) {
    if (e == null) {
      return null;
    }
    if (_instanceOf(e, type)) {
      return (Entity) e;
    } else {
      throw new ClassCastException(e.toString() + "' cannot be cast to Entity of type '" + type + "'");
    }
  }

  /**
   * Soft form of cast: it returns null instead of throwing, including for null input.
   */
  public static Entity as(Object e, String type) {
    return _instanceOf(e, type) ? (Entity) e : null;
  }

  /**
   * Pairs the entity id with the entity's current version. The result is null for an entity that
   * EntityOperations treats as equal to null.
   */
  public static PersistentEntityId toPersistentId(Entity entity) {
    return EntityOperations.equals(entity, null) ? null : new PersistentEntityId(entity.getId(), EntityOperations.getVersion(entity));
  }

  /**
   * Looks the id up in the thread's current transient session, so a session must be open. An
   * entity removed in the database yields null instead of the exception.
   */
  public static Entity fromPersistentId(PersistentEntityId persistentId) {
    try {
      return persistentId == null ? null : getVersion(getCurrentTransientSession().getEntity(persistentId), persistentId.getVersion());
    } catch (EntityRemovedInDatabaseException noSuchEntity) {
      return null;
    }
  }

  /**
   * The entity as it was at the given version (the entity itself for its current version or -1);
   * null when there is no such entity.
   */
  private static Entity getVersion(Entity e, int version) {
    if (e == null || EntityOperations.isRemoved(e)) {
      return null;
    }
    if (version < 0 || e.getVersion() == version) {
      return e;
    }
    // Searches the history for the exact version. When no entry matches, the loop falls through
    // and the current entity is returned.
    for (Entity old : e.getHistory()) {
      if (old.getVersion() == version) {
        return old;
      }
    }
    return e;
  }

  /**
   * Wraps the store's session dump between banner lines; the store bean must be a
   * TransientEntityStoreImpl for the cast to succeed.
   */
  public static String getTransactionsDump() {
    StringBuilder sb = new StringBuilder("\n==================[dnq transient sessions dump]=================");
    ((TransientEntityStoreImpl) ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore"))).dumpSessions(sb);
    return sb.append("\n====================================================").toString();
  }

  /**
   * Does nothing for a null session or when the optional policy provider bean is absent.
   */
  private static void computePolicy(TransientStoreSession ts) {
    if (ts != null) {
      TransientQueryCancellingPolicyProvider provider = (TransientQueryCancellingPolicyProvider) ServiceLocator.getOptionalBean("transientQueryCancellingPolicyProvider");
      if (provider != null) {
        ts.setQueryCancellingPolicy(((TransientQueryCancellingPolicyProvider) ServiceLocator.getBean("transientQueryCancellingPolicyProvider")).getQueryCancellingPolicy());
      }
    }
  }

}
