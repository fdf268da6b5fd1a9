/*
 * Tracks background user-action jobs by name, either globally or keyed by the entities they act
 * on, and queues new jobs on the "userActionJobProcessor" bean. A key is built by concatenating
 * "-" plus each entity's id string; a job is stored under its combined key in jobs, and also under
 * each single-entity key in dependency so callers can ask whether any job touches one entity.
 * Finishing handlers remove the job from these maps, and when the last job for an entity goes,
 * registered release handlers for that entity are run. Shared maps are guarded by synchObject.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.core.execution.JobHandler;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.IRightCombinator;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.backports.LinkedList;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.BeanContainerAwareSingleThreadDelegatingJobProcessor;

public class UserActionJobContainer {

  /**
   * Guards jobs, globalJobs and dependency; the release-handler container uses its own monitor
   * instead.
   */
  private final Object synchObject = new Object();
  /**
   * Combined entity key mapped to action name mapped to job; at most one job per action name and
   * key.
   */
  private final Map<Object, Map<String, UserActionJob>> jobs = MapSequence.fromMap(new HashMap<Object, Map<String, UserActionJob>>());
  /**
   * Jobs started with no entity parameters, keyed by action name only.
   */
  private final Map<String, UserActionJob> globalJobs = MapSequence.fromMap(new HashMap<String, UserActionJob>());
  /**
   * Single-entity key mapped to action name mapped to every job whose parameters include that
   * entity.
   */
  private final Map<Object, Map<String, UserActionJob>> dependency = MapSequence.fromMap(new HashMap<Object, Map<String, UserActionJob>>());
  private final EntityReleaseHandlersContainer entityReleaseHandlersContainer = new EntityReleaseHandlersContainer();

  /**
   * Set by a job's starting handler and cleared by its finishing handler; read without locking.
   */
  private String currentJobName = null;

  public UserActionJobContainer() {
  }

  public UserActionJob getOrCreateJob(Runnable action, String actionName, Entity... param) {
    // Wraps the runnable in a new UserActionJob; the wrapper is discarded if a job of this name
    // already exists for these parameters.
    return getOrCreateUserActionJob(new UserActionJob(action, actionName), actionName, param);
  }

  public UserActionJob getOrCreateUserActionJob(UserActionJob actionJob, final String actionName, Entity... param) {
    final String id = getIdSuffix(param);
    // With no parameters id is "", so ids is null and no dependencies are recorded; a single null
    // parameter gives id "-" and an empty ids list.
    final Iterable<Object> ids = id == null || id.length() == 0 ? null : getIdSuffixes(param);

    synchronized (synchObject) {
      Map<String, UserActionJob> jobMap;
      if (param.length == 0) {
        jobMap = globalJobs;
      } else {
        jobMap = MapSequence.fromMap(jobs).get(id);
        if (jobMap == null) {
          jobMap = MapSequence.fromMap(new HashMap<String, UserActionJob>());
          MapSequence.fromMap(jobs).put(id, jobMap);
        }
      }
      UserActionJob result = MapSequence.fromMap(jobMap).get(actionName);
      if (result != null) {
        // An existing job with the same name and parameters is returned as is, and nothing new is
        // queued.
        return result;
      }
      // The job id is the action name plus the key, so a global job's id is just its name.
      actionJob.setId(actionName + id);
      result = actionJob;
      MapSequence.fromMap(jobMap).put(actionName, result);
      registerDependency(ids, actionName, result);

      result.registerJobFinishedHandler(new JobHandler() {
        public void handle(Job job) {
          currentJobName = null;
          // An empty key is passed as null so that removeJob takes the global branch.
          removeJob(id == null || id.length() == 0 ? null : id, ids, actionName);
        }
      });

      result.registerJobStartingHandler(new JobHandler() {
        public void handle(Job job) {
          currentJobName = actionName;
        }
      });
      ((BeanContainerAwareSingleThreadDelegatingJobProcessor) ServiceLocator.getBean("userActionJobProcessor")).queue(result);
      return result;
    }
  }

  public boolean hasNotFinishedJobForParams(Entity... params) {
    if (params.length == 0) {
      return false;
    }
    synchronized (synchObject) {
      // The same key scheme as job creation, so only the exact same entities give a match.
      String id = getIdSuffix(params);
      Map<String, UserActionJob> foundJobs = MapSequence.fromMap(jobs).get(id);
      return foundJobs != null && Sequence.fromIterable(MapSequence.fromMap(foundJobs).values()).where(new IWhereFilter<UserActionJob>() {
        public boolean accept(UserActionJob it) {
          // A job counts until its state is FINISHED, even though it may not yet have been removed
          // from the map.
          return it.getState() != UserActionJob.State.FINISHED;
        }
      }).isNotEmpty();
    }
  }

  public boolean hasNotFinishedJobForEntity(Entity param) {
    if (EntityOperations.equals(param, null)) {
      return false;
    }
    synchronized (synchObject) {
      // Key of a single entity, "-" plus its id string, which equals the dependency keys built by
      // getIdSuffixes.
      Map<String, UserActionJob> dependentJobs = MapSequence.fromMap(dependency).get(getIdSuffix(param));
      return dependentJobs != null && Sequence.fromIterable(MapSequence.fromMap(dependentJobs).values()).where(new IWhereFilter<UserActionJob>() {
        public boolean accept(UserActionJob it) {
          return it.getState() != UserActionJob.State.FINISHED;
        }
      }).isNotEmpty();
    }
  }

  public Map<String, UserActionJob> getJobsForParams(Entity... params) {
    if (params.length == 0) {
      // Returns the live global map itself without taking the lock.
      return globalJobs;
    }
    synchronized (synchObject) {
      String id = getIdSuffix(params);
      Map<String, UserActionJob> foundJobs = MapSequence.fromMap(jobs).get(id);
      // A fresh empty map is returned when nothing matches and it is not stored; otherwise the
      // caller gets the container's own map, not a copy.
      return foundJobs == null ? MapSequence.fromMap(new HashMap<String, UserActionJob>()) : foundJobs;
    }
  }

  private String getIdSuffix(Entity... param) {
    // Appends "-" and the id string for each parameter, with an empty string for null, so an
    // entity whose id string is X gives "-X" and no parameters give "".
    return Sequence.fromIterable(Sequence.fromArray(param)).foldRight(new StringBuilder(), new IRightCombinator<Entity, StringBuilder>() {
      public StringBuilder combine(Entity it, StringBuilder s) {
        return s.append('-').append(EntityOperations.equals(it, null) ? "" : it.toIdString());
      }
    }).toString();
  }

  private Iterable<Object> getIdSuffixes(Entity... param) {
    List<Object> ids = ListSequence.fromList(new ArrayList<Object>());
    for (Entity p : param) {
      if (!EntityOperations.equals(p, null)) {
        // Null parameters are skipped, so they add no dependency entry.
        ListSequence.fromList(ids).addElement("-" + p.toIdString());
      }
    }
    return ids;
  }

  private void registerDependency(Iterable<Object> ids, String actionName, UserActionJob job) {
    for (Object id : Sequence.fromIterable(ids)) {
      Map<String, UserActionJob> dependentJobs = MapSequence.fromMap(dependency).get(id);
      if (dependentJobs == null) {
        dependentJobs = MapSequence.fromMap(new HashMap<String, UserActionJob>());
        MapSequence.fromMap(dependency).put(id, dependentJobs);
      }
      // A later job with the same action name on the same entity replaces the earlier one in this
      // entity's map.
      MapSequence.fromMap(dependentJobs).put(actionName, job);
    }
  }

  private void unregisterDependency(Iterable<Object> ids, String actionName) {
    if (ids == null) {
      return;
    }
    for (Object id : Sequence.fromIterable(ids)) {
      Map<String, UserActionJob> dependentJobs = MapSequence.fromMap(dependency).get(id);
      MapSequence.fromMap(dependentJobs).removeKey(actionName);
      // When the last dependent job for an entity is gone, the release handlers for that entity
      // run while synchObject is still held, and then the entry is dropped.
      if (MapSequence.fromMap(dependentJobs).isEmpty()) {
        entityReleaseHandlersContainer.notifyReleaseHandlers(id);
        MapSequence.fromMap(dependency).removeKey(id);
      }
    }
  }

  private void removeJob(Object id, Iterable<Object> ids, String actionName) {
    synchronized (synchObject) {
      if (id == null) {
        MapSequence.fromMap(globalJobs).removeKey(actionName);
      } else {
        Map<String, UserActionJob> jobMap = MapSequence.fromMap(jobs).get(id);
        MapSequence.fromMap(jobMap).removeKey(actionName);
        // Empty per-key maps are removed so that hasJobs and the lookups see no stale keys.
        if (MapSequence.fromMap(jobMap).isEmpty()) {
          MapSequence.fromMap(jobs).removeKey(id);
        }
        unregisterDependency(ids, actionName);
      }
    }
  }

  public String getCurrentJobName() {
    return currentJobName;
  }

  /**
   * Considers only per-parameter jobs; global jobs are reported separately by hasGlobalJobs.
   */
  public boolean hasJobs() {
    synchronized (synchObject) {
      return MapSequence.fromMap(jobs).any(new IWhereFilter<IMapping<Object, Map<String, UserActionJob>>>() {
        public boolean accept(IMapping<Object, Map<String, UserActionJob>> it) {
          return MapSequence.fromMap(it.value()).isNotEmpty();
        }
      });
    }
  }

  public boolean hasGlobalJobs() {
    return MapSequence.fromMap(globalJobs).isNotEmpty();
  }

  public boolean hasGlobalJob(String jobName) {
    return MapSequence.fromMap(globalJobs).containsKey(jobName);
  }

  public void registerEntityReleaseHandler(Entity entity, Runnable handler) {
    entityReleaseHandlersContainer.registerEntityReleaseHandler(entity, handler);
  }

  public void unregisterEntityReleaseHandler(Runnable handler) {
    entityReleaseHandlersContainer.unregisterEntityReleaseHandler(handler);
  }


  /**
   * Keeps callbacks to be run when no unfinished job refers to a given entity any longer, keyed by
   * the same single-entity suffix used in dependency.
   */
  public class EntityReleaseHandlersContainer {
    private final Map<Object, List<Runnable>> releaseHandlers = MapSequence.fromMap(new HashMap<Object, List<Runnable>>());
    /**
     * Reverse index from a handler to its key, so it can be unregistered without knowing its
     * entity.
     */
    private final Map<Runnable, String> handlerIds = MapSequence.fromMap(new HashMap<Runnable, String>());

    public synchronized void registerEntityReleaseHandler(Entity entity, Runnable handler) {
      // Same "-" plus id string key as the dependency map, so notifyReleaseHandlers(id) finds
      // these handlers.
      String id = getIdSuffix(entity);
      MapSequence.fromMap(handlerIds).put(handler, id);
      List<Runnable> handlers = MapSequence.fromMap(releaseHandlers).get(id);
      if (handlers == null) {
        handlers = ListSequence.fromList(new LinkedList<Runnable>());
        MapSequence.fromMap(releaseHandlers).put(id, handlers);
      }
      ListSequence.fromList(handlers).addElement(handler);
    }

    public synchronized void unregisterEntityReleaseHandler(Runnable handler) {
      // Removing from the reverse index first gives the key to look up; an unknown handler yields
      // no key and no list, and nothing changes.
      String id = MapSequence.fromMap(handlerIds).removeKey(handler);
      List<Runnable> handlers = MapSequence.fromMap(releaseHandlers).get(id);
      if (handlers != null) {
        ListSequence.fromList(handlers).removeElement(handler);
        if (handlers.isEmpty()) {
          MapSequence.fromMap(releaseHandlers).removeKey(id);
        }
      }
    }

    public synchronized void notifyReleaseHandlers(Object id) {
      List<Runnable> handlers = MapSequence.fromMap(releaseHandlers).get(id);
      if (handlers != null) {
        // Handlers stay registered after running, so they fire again each time the entity's last
        // dependent job finishes.
        for (Runnable handler : ListSequence.fromList(handlers)) {
          handler.run();
        }
      }
    }
  }
}
