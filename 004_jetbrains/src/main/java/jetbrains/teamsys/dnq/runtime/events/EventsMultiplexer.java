/*
 * Routes each session's change set through four phases. beforeFlush runs before-flush triggers for
 * every entity that is not removed, fires the before-constraints callbacks, then gathers all
 * property-constraint errors into one ConstraintsValidationException.
 * beforeFlushAfterConstraintsCheck fires the before-flush callbacks. flushed fires the sync
 * after-flush callbacks and, when any listener applies, queues one job that replays the same
 * changes to the async callbacks in a new transaction. Listeners are found for each change in two
 * concurrent maps, one keyed by entity id and one by type name, and init starts the async job
 * processor once.
 */
package jetbrains.teamsys.dnq.runtime.events;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.TransientEntityChangeSnapshot;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import jetbrains.exodus.core.execution.DelegatingJobProcessor;
import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.core.execution.JobProcessor;
import jetbrains.exodus.database.EntityChangeType;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientEntityChange;
import jetbrains.exodus.database.TransientStoreSessionListener;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import webr.framework.controller.BeanContainerAwareSingleThreadDelegatingJobProcessor;

/**
 * Hands the changes of each flushed session to the entity listeners registered for an entity
 * type or for one entity, and runs the persistent classes' before-flush triggers and property
 * constraints. Asynchronous listeners run after each flush on their own thread, each in a session
 * of its own.
 */
public class EventsMultiplexer implements TransientStoreSessionListener {
  private static final Log log = LogFactory.getLog(EventsMultiplexer.class);
  /**
   * Shared singleton, used by getInstance and by the static removeListenerSafe helpers.
   */
  private static final EventsMultiplexer INSTANCE = new EventsMultiplexer();

  /**
   * Maps an entity type name to its listeners; listenersOf matches keys with DnqUtils.isTypeOf
   * against each changed entity's type.
   */
  private final Map<String, List<IEntityListener>> typeListeners = new ConcurrentHashMap<String, List<IEntityListener>>();
  /**
   * Maps an EntityId to its own listeners; removeListener(Entity, ...) drops a key once its list
   * becomes empty, while type lists stay in their map.
   */
  private final Map<EntityId, List<IEntityListener>> instanceListeners = new ConcurrentHashMap<EntityId, List<IEntityListener>>();
  private final DelegatingJobProcessor<JobProcessor> asyncJobProcessor = new BeanContainerAwareSingleThreadDelegatingJobProcessor("EventsMultiplexer async");
  /**
   * Declared volatile so that a call from any thread sees whether init has already started the
   * processor.
   */
  private volatile boolean started;

  public static EventsMultiplexer getInstance() {
    return INSTANCE;
  }

  /**
   * Starts the async job processor on the first call only; later calls do nothing.
   */
  public void init() {
    if (!started) {
      started = true;
      asyncJobProcessor.start();
    }
  }

  public DelegatingJobProcessor<JobProcessor> getAsyncJobProcessor() {
    return asyncJobProcessor;
  }

  public void addListener(String entityType, IEntityListener listener) {
    // listeners() creates the list on first use, so adding a listener for a new type needs no
    // prior setup.
    listeners(typeListeners, entityType).add(listener);
  }

  public void removeListener(String entityType, IEntityListener listener) {
    // Removing for an unknown type still creates an empty list, and that list stays in the map.
    listeners(typeListeners, entityType).remove(listener);
  }

  public void addListener(Entity entity, IEntityListener listener) {
    listeners(instanceListeners, entity.getId()).add(listener);
  }

  public void removeListener(Entity entity, IEntityListener listener) {
    // Looked up directly instead of through listeners(), so removing from an entity that has no
    // listeners creates no entry.
    List<IEntityListener> list = instanceListeners.get(entity.getId());
    if (list != null) {
      list.remove(listener);
      if (list.isEmpty()) {
        instanceListeners.remove(entity.getId());
      }
    }
  }

  /**
   * Removes the listener, with no error when the entity is null.
   */
  public static void removeListenerSafe(Entity entity, IEntityListener listener) {
    if (entity != null) {
      getInstance().removeListener(entity, listener);
    }
  }

  /**
   * Removes the type listener, with no error when the multiplexer has none for the type.
   */
  public static void removeListenerSafe(String entityType, IEntityListener listener) {
    getInstance().removeListener(entityType, listener);
  }

  public void beforeFlush(Set<TransientEntityChange> changes) {
    // A null change set is ignored, just as fire ignores it.
    if (changes == null) {
      return;
    }
    // Triggers run before any before-constraints listener, so listeners see whatever the triggers
    // changed; removed entities get no trigger.
    for (TransientEntityChange change : changes) {
      if (change.getChangeType() != EntityChangeType.REMOVE) {
        BasePersistentClassImpl instance = persistentClass(change.getTransientEntity());
        if (instance != null) {
          instance.executeBeforeFlushTrigger(change.getTransientEntity());
        }
      }
    }
    // A listener exception thrown in this sync phase propagates out of beforeFlush before any
    // constraint is checked.
    fire(changes, Where.SYNC_BEFORE_CONSTRAINTS);
    // Errors from all changed entities are collected first, so one exception reports every
    // violation instead of only the first.
    Set<DataIntegrityViolationException> errors = new HashSet<DataIntegrityViolationException>();
    for (TransientEntityChange change : changes) {
      BasePersistentClassImpl instance = persistentClass(change.getTransientEntity());
      // Removed entities are never validated.
      if (instance != null && change.getChangeType() != EntityChangeType.REMOVE) {
        instance.checkPropertyConstraints(change.getTransientEntity(), errors);
      }
    }
    if (!(errors.isEmpty())) {
      throw new ConstraintsValidationException(errors);
    }
  }

  public void beforeFlushAfterConstraintsCheck(Set<TransientEntityChange> changes) {
    // Listener exceptions thrown here propagate to the session caller.
    fire(changes, Where.SYNC_BEFORE_FLUSH);
  }

  public void flushed(final Set<TransientEntityChange> changes) {
    // Sync listeners run first; if one throws, flushed exits and no async job is queued.
    fire(changes, Where.SYNC_AFTER_FLUSH);
    // No job is queued when nothing changed or when no instance or type listener matches any
    // changed entity.
    if (changes == null || changes.isEmpty() || !(hasAsyncListeners(changes))) {
      return;
    }
    // The job keeps a reference to the same changes set and reads it later on the async thread.
    asyncJobProcessor.queue(new Job() {
      protected void execute() throws Throwable {
        // The replay runs in a new transaction from _Txn.runNew, separate from the session that
        // flushed.
        _Txn.runNew(new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            fire(changes, Where.ASYNC_AFTER_FLUSH);
          }
        });
      }

      public String getName() {
        return "Async entity listeners";
      }
    });
  }

  private boolean hasAsyncListeners(Set<TransientEntityChange> changes) {
    for (TransientEntityChange change : changes) {
      // Any matching listener counts, because every IEntityListener has async callbacks; a
      // listener that only overrides sync methods still causes a job to be queued.
      if (!(listenersOf(change.getTransientEntity()).isEmpty())) {
        return true;
      }
    }
    return false;
  }

  private void fire(Set<TransientEntityChange> changes, Where where) {
    if (changes == null) {
      return;
    }
    // Iterating over a copy keeps the loop unaffected if the set is modified while listeners run.
    for (TransientEntityChange change : new ArrayList<TransientEntityChange>(changes)) {
      TransientEntity entity = change.getTransientEntity();
      // The snapshot of the entity before the change is what update and remove callbacks receive
      // as old.
      TransientEntity old = TransientEntityChangeSnapshot.of(change);
      // listenersOf builds a new list for each change, so a listener added or removed during
      // delivery affects only later changes.
      for (IEntityListener listener : listenersOf(entity)) {
        try {
          fire(listener, where, change.getChangeType(), old, entity);
        } catch (RuntimeException e) {
          // In sync phases the exception is rethrown and the remaining listeners for this change
          // are skipped; in the async phase it is only logged and delivery continues with the next
          // listener.
          if (where != Where.ASYNC_AFTER_FLUSH) {
            throw e;
          }
          log.error("Entity listener failed", e);
        }
      }
    }
  }

  private void fire(IEntityListener listener, Where where, EntityChangeType type, Entity old, Entity current) {
    // Chooses one callback from the phase and the change type; any type other than ADD or UPDATE
    // is treated as a removal and is given the old snapshot.
    switch (where) {
      case SYNC_BEFORE_CONSTRAINTS:
        if (type == EntityChangeType.ADD) {
          listener.addedSyncBeforeConstraints(current);
        } else if (type == EntityChangeType.UPDATE) {
          listener.updatedSyncBeforeConstraints(old, current);
        } else {
          listener.removedSyncBeforeConstraints(old);
        }
        break;
      case SYNC_BEFORE_FLUSH:
        if (type == EntityChangeType.ADD) {
          listener.addedSyncBeforeFlush(current);
        } else if (type == EntityChangeType.UPDATE) {
          listener.updatedSyncBeforeFlush(old, current);
        } else {
          listener.removedSyncBeforeFlush(old);
        }
        break;
      case SYNC_AFTER_FLUSH:
        if (type == EntityChangeType.ADD) {
          listener.addedSync(current);
        } else if (type == EntityChangeType.UPDATE) {
          listener.updatedSync(old, current);
        } else {
          listener.removedSync(old);
        }
        break;
      // default covers ASYNC_AFTER_FLUSH, the only other Where value this class passes.
      default:
        if (type == EntityChangeType.ADD) {
          listener.addedAsync(current);
        } else if (type == EntityChangeType.UPDATE) {
          listener.updatedAsync(old, current);
        } else {
          listener.removedAsync(old);
        }
    }
  }

  /**
   * Listeners of the entity itself and of its type and supertypes.
   */
  private List<IEntityListener> listenersOf(Entity entity) {
    // Instance listeners come first, then type listeners in the map's iteration order, which
    // ConcurrentHashMap does not define.
    List<IEntityListener> result = new ArrayList<IEntityListener>();
    List<IEntityListener> own = instanceListeners.get(entity.getId());
    if (own != null) {
      result.addAll(own);
    }
    for (Map.Entry<String, List<IEntityListener>> e : typeListeners.entrySet()) {
      if (DnqUtils.isTypeOf(entity.getType(), e.getKey())) {
        result.addAll(e.getValue());
      }
    }
    return result;
  }

  private static BasePersistentClassImpl persistentClass(Entity entity) {
    // Yields null when the type has no BasePersistentClassImpl, and then that entity's trigger and
    // constraint checks are skipped.
    Object instance = DnqUtils.getPersistentClassInstance(entity, entity.getType());
    return instance instanceof BasePersistentClassImpl ? (BasePersistentClassImpl) instance : null;
  }

  private static <K> List<IEntityListener> listeners(Map<K, List<IEntityListener>> map, K key) {
    // Locking the map means two threads adding the first listener for one key cannot create two
    // lists and lose one thread's addition.
    synchronized (map) {
      List<IEntityListener> list = map.get(key);
      if (list == null) {
        // A CopyOnWriteArrayList lets listenersOf copy the list while other threads add or remove
        // listeners.
        list = new CopyOnWriteArrayList<IEntityListener>();
        map.put(key, list);
      }
      return list;
    }
  }
}
