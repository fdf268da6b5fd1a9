/*
 * Keeps a mapping entity in step with one TeamCity project and build type. A sync refreshes the
 * stored names, then walks builds newer than the stored last build to set fixed-in-build links and
 * attach changes to issues, then walks VCS changes newer than the stored change id to link issues
 * named in commit comments. Every call goes through the registered instance and passes the entity
 * explicitly. Per-entity run locks and progress and state texts live in static maps guarded by
 * synchronized blocks, while sync positions live in entity properties. process needs a current
 * transient session because it calls intermediateCommit; processAsync opens one on an executor
 * thread.
 */
package jetbrains.charisma.teamcity.persistence;

import com.jetbrains.teamsys.database.BasePersistentClass;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.buildServer.server.rest.data.Build;
import jetbrains.buildServer.server.rest.data.BuildTypeRef;
import jetbrains.buildServer.server.rest.data.Builds;
import jetbrains.buildServer.server.rest.data.Change;
import jetbrains.buildServer.server.rest.data.ChangeRef;
import jetbrains.buildServer.server.rest.data.Changes;
import jetbrains.buildServer.server.rest.data.IssueUsage;
import jetbrains.buildServer.server.rest.data.ProjectRef;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main._FormatTables;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.IssueStateImpl;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.charisma.smartui.commands.CommandUtil;
import jetbrains.charisma.teamcity.rest.TeamcityRest;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTimeFieldType;
import org.springframework.core.task.TaskExecutor;

/**
 * Behaviour for entities of type "TeamcityBuildConfMapping"; the instance itself holds no
 * per-entity state, so every method takes the entity as its last argument.
 */
public class TeamcityBuildConfMappingImpl extends BasePersistentClass {
  @Override
  public void run() {
    // Registers this object as the instance DnqUtils returns for "TeamcityBuildConfMapping", which
    // every call in this class looks up, so this must run before any of them.
    DnqUtils.setPersistentClassInstance("TeamcityBuildConfMapping", this);
  }

  /**
   * -1 is the "nothing known yet" sentinel. After a reset, getLastKnownBuild skips the direct
   * fetch and searches again, and the change scan starts from -1.
   */
  public void reset(final Entity entity) {
    PrimitiveAssociationSemantics.set(entity, "teamcityLastChangeId", -1, Long.class);
    PrimitiveAssociationSemantics.set(entity, "teamcityLastBuildId", -1, Long.class);
    PrimitiveAssociationSemantics.set(entity, "teamcityLastBuildNumber", (String) null, String.class);
  }

  public boolean isRunning(final Entity entity) {
    synchronized (PROGRESS) {
      // Membership is read under the same monitor that aquireRunLock and releaseRunLock write
      // under.
      return QueryOperations.contains(PROGRESS, entity);
    }
  }

  /**
   * The unsynchronized check is only a fast path; the second check inside the lock makes
   * check-and-add atomic, so only one caller per entity gets true until releaseRunLock.
   */
  private boolean aquireRunLock(final Entity entity) {
    if (((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(entity, "TeamcityBuildConfMapping")).isRunning(entity)) {
      return false;
    }
    synchronized (PROGRESS) {
      if (((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(entity, "TeamcityBuildConfMapping")).isRunning(entity)) {
        return false;
      }
      SetSequence.fromSet(PROGRESS).addElement(entity);
      return true;
    }
  }

  /**
   * Called from the finally block in process, so the lock is freed even when a step throws.
   */
  private void releaseRunLock(final Entity entity) {
    synchronized (PROGRESS) {
      SetSequence.fromSet(PROGRESS).removeElement(entity);
    }
  }

  /**
   * Returns at once; the sync runs on the "asyncRuleExecutor" task executor.
   */
  public void processAsync(final Entity entity) {
    ((TaskExecutor) ServiceLocator.getBean("asyncRuleExecutor")).execute(new Runnable() {
      public void run() {
        // If the executor thread already has a current session, its owner keeps control of it;
        // only a session opened here is aborted or committed here.
        boolean newSession = DnqUtils.getCurrentTransientSession() == null;
        TransientStoreSession session = DnqUtils.beginTransientSession("processAsync_0");
        try {
          ((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(entity, "TeamcityBuildConfMapping")).process(entity);
        } catch (Throwable t) {
          if (newSession) {
            TransientStoreUtil.abort(t, session);
          }
          // Runtime exceptions are rethrown as they are, and checked throwables are wrapped so
          // that Runnable.run can rethrow them.
          if (t instanceof RuntimeException) {
            throw (RuntimeException) t;
          }
          throw new RuntimeException(t);
        } finally {
          if (newSession) {
            TransientStoreUtil.commit(session);
          }
        }
      }
    });
  }

  /**
   * The step order matters: initMessages clears the previous run's state text before any step
   * appends to it, and the timestamp is appended last. syncNames, processBuilds and processChanges
   * each catch Exception and record its message, so one failed step does not stop the next.
   */
  public void process(final Entity entity) {
    if (log.isInfoEnabled()) {
      log.info("Process configuration [" + ((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(entity, "TeamcityBuildConfMapping")).getName(entity) + "]");
    }
    // A sync already running for the same entity makes this call a no-op that leaves the progress
    // and state texts unchanged.
    if (!(((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(entity, "TeamcityBuildConfMapping")).aquireRunLock(entity))) {
      if (log.isInfoEnabled()) {
        log.info("Already in progress. Return.");
      }
      return;
    }
    try {
      TeamcityRest rest = TeamcityRest.create(AssociationSemantics.getToOne(entity, "server"));
      // A null client ends the run silently; the finally block still frees the lock and commits.
      if (rest == null) {
        return;
      }
      ((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(entity, "TeamcityBuildConfMapping")).initMessages(entity);
      ((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(entity, "TeamcityBuildConfMapping")).syncNames(rest, entity);
      ((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(entity, "TeamcityBuildConfMapping")).processBuilds(rest, entity);
      ((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(entity, "TeamcityBuildConfMapping")).processChanges(rest, entity);
      ((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(entity, "TeamcityBuildConfMapping")).addStateMessage("Synchronized at " + DateTimeOperations.print(Long.valueOf(System.currentTimeMillis()), _FormatTables.DATE_FORMATS.getFormatter("gmailLike"), null), entity);
    } finally {
      ((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(entity, "TeamcityBuildConfMapping")).releaseRunLock(entity);
      // Persists the property updates made during the run, including those made before an early
      // return or an exception.
      DnqUtils.getCurrentTransientSession().intermediateCommit();
    }
  }

  /**
   * Clearing the state text first means addStateMessage calls in this run do not append to the
   * previous run's messages.
   */
  private void initMessages(final Entity entity) {
    ((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(entity, "TeamcityBuildConfMapping")).setStateMessage(null, entity);
    ((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(entity, "TeamcityBuildConfMapping")).setProgressMessage("Synchronizing...", entity);
  }

  /**
   * Holds only the latest step's text per entity; each step overwrites it and entries are never
   * removed.
   */
  public void setProgressMessage(String message, final Entity entity) {
    synchronized (progressMessages) {
      MapSequence.fromMap(progressMessages).put(entity, message);
    }
  }

  public String getProgressMessage(final Entity entity) {
    synchronized (progressMessages) {
      String res = MapSequence.fromMap(progressMessages).get(entity);
      // An entity with no entry reads as the empty string, never null.
      return (res == null ? "" : res);
    }
  }

  public void setStateMessage(String message, final Entity entity) {
    synchronized (stateMessages) {
      // Null removes the entry rather than storing null, so getStateMessage then returns "".
      if (message == null) {
        MapSequence.fromMap(stateMessages).removeKey(entity);
      } else {
        MapSequence.fromMap(stateMessages).put(entity, message);
      }
    }
  }

  public String getStateMessage(final Entity entity) {
    synchronized (stateMessages) {
      String res = MapSequence.fromMap(stateMessages).get(entity);
      return (res == null ? "" : res);
    }
  }

  /**
   * Accumulates messages separated by "<br/>": existing "A" plus "B" gives "A<br/>B", and an empty
   * existing text gives just "B".
   */
  private void addStateMessage(String msg, final Entity entity) {
    String message = ((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(entity, "TeamcityBuildConfMapping")).getStateMessage(entity);
    StringBuilder result = new StringBuilder();
    if (StringUtils.isNotEmpty(message)) {
      result.append(message);
      result.append("<br/>");
    }
    result.append(msg);
    ((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(entity, "TeamcityBuildConfMapping")).setStateMessage(result.toString(), entity);
  }

  /**
   * Any exception from the direct fetch is swallowed and leaves b null. The fallback also rewrites
   * the stored build id and number, and it may itself return null.
   */
  private Build getLastKnownBuild(TeamcityRest rest, final Entity entity) {
    ((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(entity, "TeamcityBuildConfMapping")).setProgressMessage("Get last known build", entity);
    Build b = null;
    // -1 is the sentinel set by reset and by syncLastKnownSuccessfulBuild when no build exists.
    if (((Long) PrimitiveAssociationSemantics.get(entity, "teamcityLastBuildId", Long.class, null)) != (-1)) {
      try {
        b = rest.getBuild((Long) PrimitiveAssociationSemantics.get(entity, "teamcityLastBuildId", Long.class, null));
      } catch (Exception ignore) {
      }
    }
    if (b == null) {
      b = ((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(entity, "TeamcityBuildConfMapping")).syncLastKnownSuccessfulBuild(rest, entity);
    }
    return b;
  }

  public void syncNames(final TeamcityRest rest, final Entity entity) {
    ((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(entity, "TeamcityBuildConfMapping")).setProgressMessage("Sync project and build type names.", entity);
    // Both names are set inside one try, so a failure fetching the project also skips the build
    // type name.
    try {
      // sync projects and build types names
      PrimitiveAssociationSemantics.set(entity, "teamcityProjectName", rest.getProject((String) PrimitiveAssociationSemantics.get(entity, "teamcityProjectId", String.class, null)).name, String.class);
      PrimitiveAssociationSemantics.set(entity, "teamcityBuildTypeName", rest.getBuildType((String) PrimitiveAssociationSemantics.get(entity, "teamcityBuildTypeId", String.class, null)).name, String.class);
    } catch (Exception e) {
      ((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(entity, "TeamcityBuildConfMapping")).addStateMessage(e.getMessage(), entity);
    }
  }

  /**
   * Every build in the batch is compared against the same lastKnownBuild as its lower date bound,
   * not against the previous build in the batch. The stored build id read below may already have
   * been rewritten by getLastKnownBuild.
   */
  private void processBuilds(TeamcityRest rest, final Entity entity) {
    try {
      // Sync found and fixed issues in builds
      final Build lastKnownBuild = ((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(entity, "TeamcityBuildConfMapping")).getLastKnownBuild(rest, entity);
      if (lastKnownBuild != null) {
        List<Build> builds = null;
        // A mutable holder, so the anonymous visitor can record the last qualifying build.
        final Wrappers._T<Build> lastBuild = new Wrappers._T<Build>(null);
        builds = rest.getBuildsSince((String) PrimitiveAssociationSemantics.get(entity, "teamcityBuildTypeId", String.class, null), (Long) PrimitiveAssociationSemantics.get(entity, "teamcityLastBuildId", Long.class, null), false);
        // Builds are visited in the reverse of the order getBuildsSince returns them, so lastBuild
        // ends on the last qualifying build in that reversed walk.
        ListSequence.fromList(builds).reversedList().visitAll(new IVisitor<Build>() {
          public void visit(Build build) {
            ((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(entity, "TeamcityBuildConfMapping")).setProgressMessage("Process TeamCity build [" + build.number + "]", entity);
            // request resolved issues for version
            ((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(entity, "TeamcityBuildConfMapping")).setFixedBuildForResolvedIssues(rest, lastKnownBuild, build, entity);
            ((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(entity, "TeamcityBuildConfMapping")).processTeamcityRelatedIssues(rest, lastKnownBuild, build, entity);
            // keep in mind finished version
            if (TeamcityRest.isSuccessfulBuild(build) || (Boolean) PrimitiveAssociationSemantics.get(entity, "processRedBuilds", Boolean.class, null)) {
              lastBuild.value = build;
            }
          }
        });
        // store last version
        if (lastBuild.value != null) {
          PrimitiveAssociationSemantics.set(entity, "teamcityLastBuildId", lastBuild.value.id, Long.class);
          PrimitiveAssociationSemantics.set(entity, "teamcityLastBuildNumber", lastBuild.value.number, String.class);
        }
      } else {
        ((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(entity, "TeamcityBuildConfMapping")).addStateMessage("Can't find any successful build to update Fixed In Build fields.", entity);
      }
    } catch (Exception e) {
      ((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(entity, "TeamcityBuildConfMapping")).addStateMessage(e.getMessage(), entity);
    }
  }

  /**
   * getChangesSince calls the callback once for each Changes batch it delivers. The progress text
   * reads the last element's version as the start and the first element's as the end, so each
   * batch is handled as newest-first.
   */
  private void processChanges(final TeamcityRest rest, final Entity entity) {
    ((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(entity, "TeamcityBuildConfMapping")).setProgressMessage("Process VCS changes since [" + (Long) PrimitiveAssociationSemantics.get(entity, "teamcityLastChangeId", Long.class, null) + "]", entity);
    try {
      rest.getChangesSince((String) PrimitiveAssociationSemantics.get(entity, "teamcityProjectId", String.class, null), (Long) PrimitiveAssociationSemantics.get(entity, "teamcityLastChangeId", Long.class, null), new _FunctionTypes._void_P1_E0<Changes>() {
        public void invoke(Changes changes) {
          if (changes.changes.isEmpty()) {
            return;
          }
          ((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(entity, "TeamcityBuildConfMapping")).setProgressMessage("Link issues with changes. Revisions from " + changes.changes.get(changes.changes.size() - 1).version + " to " + changes.changes.get(0).version + ".", entity);
          // The stored change id only ever increases: stored 100 and first id 120 gives 120, while
          // first id 90 leaves 100.
          if (changes.changes.get(0).id > ((Long) PrimitiveAssociationSemantics.get(entity, "teamcityLastChangeId", Long.class, null))) {
            PrimitiveAssociationSemantics.set(entity, "teamcityLastChangeId", changes.changes.get(0).id, Long.class);
          }
          ((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(entity, "TeamcityBuildConfMapping")).processChanges(rest, changes, entity);
        }
      });
    } catch (Exception e) {
      ((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(entity, "TeamcityBuildConfMapping")).addStateMessage(e.getMessage(), entity);
    }
  }

  /**
   * Each ChangeRef is fetched in full before linking. Committing after each batch keeps earlier
   * batches persisted if a later one throws.
   */
  private void processChanges(final TeamcityRest rest, final Changes changes, final Entity entity) {
    for (ChangeRef cr : changes.changes) {
      Change c = rest.getChange(cr);
      ((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(entity, "TeamcityBuildConfMapping")).processChange(rest, c, entity);
    }
    DnqUtils.getCurrentTransientSession().intermediateCommit();
  }

  private void processChange(final TeamcityRest rest, final Change c, final Entity entity) {
    if (log.isDebugEnabled()) {
      log.debug("Process TeamCity change [" + c.id + "] with comment [" + c.comment + "]");
    }
    // Issues come from references parsed out of the commit comment. Issues from other projects are
    // ignored, so a comment naming issues in two projects only links those of this mapping's
    // project.
    for (Entity e : Sequence.fromIterable(CommandUtil.extractIssues(c.comment))) {
      if (EntityOperations.equals(AssociationSemantics.<Entity>getToOne(e, "project"), AssociationSemantics.<Entity>getToOne(entity, "project"))) {
        // Gets the TeamcityIssue record for the issue, and the change is added there together with
        // the server.
        Entity ti = TeamcityIssueImpl.find(e, true);
        ((TeamcityIssueImpl) DnqUtils.getPersistentClassInstance(ti, "TeamcityIssue")).addChange(rest.getTeamcityServer(), c, ti);
      }
    }
  }

  /**
   * Try to load last known successful version.
   */
  private Build syncLastKnownSuccessfulBuild(final TeamcityRest rest, final Entity entity) {
    ((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(entity, "TeamcityBuildConfMapping")).setProgressMessage("Find last build.", entity);
    // Searches from -1, that is from no lower bound. The flag passed is the negation of
    // processRedBuilds, and only the first returned reference is fetched in full.
    Builds builds = rest.getBuildsRefsSince((String) PrimitiveAssociationSemantics.get(entity, "teamcityBuildTypeId", String.class, null), !((Boolean) PrimitiveAssociationSemantics.get(entity, "processRedBuilds", Boolean.class, null)), -1L);
    Build build = null;
    // A null or empty list leaves build null.
    if ((builds.builds != null) && (builds.builds.size() > 0)) {
      build = rest.getBuild(builds.builds.get(0));
    }
    if (build != null) {
      PrimitiveAssociationSemantics.set(entity, "teamcityLastBuildId", build.id, Long.class);
      PrimitiveAssociationSemantics.set(entity, "teamcityLastBuildNumber", build.number, String.class);
    } else {
      // Resetting to -1 makes the next getLastKnownBuild call skip the direct fetch and search
      // again.
      PrimitiveAssociationSemantics.set(entity, "teamcityLastBuildId", -1, Long.class);
      PrimitiveAssociationSemantics.set(entity, "teamcityLastBuildNumber", (String) null, String.class);
    }
    return build;
  }

  /**
   * Built from stored values, so the name is whatever the last successful syncNames wrote.
   */
  public ProjectRef getProjectRef(final Entity entity) {
    ProjectRef pr = new ProjectRef();
    pr.id = (String) PrimitiveAssociationSemantics.get(entity, "teamcityProjectId", String.class, null);
    pr.name = (String) PrimitiveAssociationSemantics.get(entity, "teamcityProjectName", String.class, null);
    return pr;
  }

  public BuildTypeRef getBuildTypeRef(final Entity entity) {
    BuildTypeRef bt = new BuildTypeRef();
    bt.id = (String) PrimitiveAssociationSemantics.get(entity, "teamcityBuildTypeId", String.class, null);
    bt.name = (String) PrimitiveAssociationSemantics.get(entity, "teamcityBuildTypeName", String.class, null);
    return bt;
  }

  /**
   * The query keeps the project's resolved-and-fixed issues that have no fixedInBuild yet and
   * whose resolved time lies between the two build dates. Both bounds are rounded with
   * roundCeiling on the millisecond field.
   */
  public Iterable<Entity> getIssuesForNextBuild(final Long prevBuildDate, final Long newBuildDate, final Entity entity) {
    return new TreeKeepingEntityIterable(IssueStateImpl.filterResolvedFixed(new StaticTypedIterableDecorator("Issue", AssociationSemantics.<Entity>getToMany(AssociationSemantics.<Entity>getToOne(entity, "project"), "issues"))), "Issue", new QueryTree.And(new QueryTree.And(new QueryTree.LinkEqual("fixedInBuild", null), new QueryTree.PropertyRange("resolved", DateTimeOperations.roundCeiling(prevBuildDate, DateTimeFieldType.millisOfSecond()), Long.MAX_VALUE)), new QueryTree.PropertyRange("resolved", 0L, DateTimeOperations.roundCeiling(newBuildDate, DateTimeFieldType.millisOfSecond()))));
  }

  /**
   * Single-issue check used for TeamCity-reported issues: the issue must have no fixed-in build,
   * be resolved, and have a resolved time strictly after prev and at or before new. With prev=1000
   * and new=2000, resolved 1000 fails while 1500 and 2000 pass.
   */
  private boolean issueMatches(Entity issue, Long prevBuildDate, Long newBuildDate, final Entity entity) {
    return EntityOperations.equals(AssociationSemantics.<Entity>getToOne(issue, "fixedInBuild"), null) && ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isResolved(issue) && DateTimeOperations.compare((Long) PrimitiveAssociationSemantics.get(issue, "resolved", null), CompareType.valueOf("GT"), prevBuildDate, DateTimeFieldType.millisOfSecond()) && DateTimeOperations.compare((Long) PrimitiveAssociationSemantics.get(issue, "resolved", null), CompareType.valueOf("LE"), newBuildDate, DateTimeFieldType.millisOfSecond());
  }

  private Entity findOrCreateBuild(final TeamcityRest rest, final Build build, final Entity entity) {
    // The project build is keyed by project, server and build number; its assemble date and build
    // id are overwritten on every call.
    final Entity projectBuild = TeamcityProjectBuildImpl.findOrCreate(AssociationSemantics.<Entity>getToOne(entity, "project"), rest.getTeamcityServer(), build.number);
    PrimitiveAssociationSemantics.set(projectBuild, "assembleDate", TeamcityRest.toDatetime(build.finishDate));
    // Concatenating with "" turns the numeric id into the String property value.
    PrimitiveAssociationSemantics.set(projectBuild, "buildId", build.id + "", String.class);
    return projectBuild;
  }

  public String getName(final Entity entity) {
    // Gives "project: buildType"; names that were never synced show as "null" through string
    // concatenation.
    return (String) PrimitiveAssociationSemantics.get(entity, "teamcityProjectName", String.class, null) + ": " + (String) PrimitiveAssociationSemantics.get(entity, "teamcityBuildTypeName", String.class, null);
  }

  private void setFixedBuildForResolvedIssues(final TeamcityRest rest, final Build lastBuild, final Build build, final Entity entity) {
    ((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(entity, "TeamcityBuildConfMapping")).setProgressMessage("Find issues fixed in build " + build.number, entity);
    // A failed build is skipped unless processRedBuilds is set; in that case it returns before the
    // commit below.
    if (!(TeamcityRest.isSuccessfulBuild(build)) && !((Boolean) PrimitiveAssociationSemantics.get(entity, "processRedBuilds", Boolean.class, null))) {
      return;
    }
    // The window runs from the start of the last known build to the start of this build.
    final Iterable<Entity> issues = ((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(entity, "TeamcityBuildConfMapping")).getIssuesForNextBuild(TeamcityRest.toDatetime(lastBuild.startDate), TeamcityRest.toDatetime(build.startDate), entity);
    // The project build record is created only when at least one issue falls in the window.
    if (!(QueryOperations.isEmpty(issues))) {
      final Entity pb = ((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(entity, "TeamcityBuildConfMapping")).findOrCreateBuild(rest, build, entity);
      Sequence.fromIterable(issues).visitAll(new IVisitor<Entity>() {
        public void visit(Entity issue) {
          UndirectedAssociationSemantics.setManyToOne(pb, "fixedIssues", "fixedInBuild", issue);
        }
      });
    }
    DnqUtils.getCurrentTransientSession().intermediateCommit();
  }

  /**
   * Unlike setFixedBuildForResolvedIssues, the fixed-in-build link here needs a successful build
   * whatever processRedBuilds says, while changes are attached for every build.
   */
  private void processTeamcityRelatedIssues(final TeamcityRest rest, final Build lastBuild, final Build build, final Entity entity) {
    ((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(entity, "TeamcityBuildConfMapping")).setProgressMessage("Link issues with changes in build " + build.number, entity);
    Iterable<IssueUsage> relatedTeamcityIssues = build.relatedIssues.issueUsage;
    Sequence.fromIterable(relatedTeamcityIssues).visitAll(new IVisitor<IssueUsage>() {
      public void visit(IssueUsage teamcityIssue) {
        // An id that does not resolve to an issue gives null, and that usage is skipped.
        Entity issue = IssueImpl.fromId(teamcityIssue.issue.id);
        if (!EntityOperations.equals(issue, null) && EntityOperations.equals(AssociationSemantics.<Entity>getToOne(issue, "project"), AssociationSemantics.<Entity>getToOne(entity, "project"))) {
          ((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(entity, "TeamcityBuildConfMapping")).addChanges(rest, issue, teamcityIssue.changes, entity);
          // The same window as getIssuesForNextBuild is checked per issue, so an issue already
          // linked by setFixedBuildForResolvedIssues for this build fails the fixedInBuild test.
          if (TeamcityRest.isSuccessfulBuild(build) && ((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(entity, "TeamcityBuildConfMapping")).issueMatches(issue, TeamcityRest.toDatetime(lastBuild.startDate), TeamcityRest.toDatetime(build.startDate), entity)) {
            final Entity pb = ((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(entity, "TeamcityBuildConfMapping")).findOrCreateBuild(rest, build, entity);
            UndirectedAssociationSemantics.setManyToOne(pb, "fixedIssues", "fixedInBuild", issue);
          }
        }
        // Commits after every reported usage, including skipped ones.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
      }
    });
  }

  /**
   * Fetches each referenced change separately before adding it to the issue's TeamcityIssue
   * record.
   */
  private void addChanges(TeamcityRest rest, Entity issue, Changes changes, final Entity entity) {
    Entity ti = TeamcityIssueImpl.find(issue, true);
    for (ChangeRef changeRef : ListSequence.fromList(changes.changes)) {
      ((TeamcityIssueImpl) DnqUtils.getPersistentClassInstance(ti, "TeamcityIssue")).addChange(rest.getTeamcityServer(), rest.getChange(changeRef), ti);
    }
  }

  public boolean isAccessible(final Entity issue, final Entity entity) {
    // Checks against the current resident user.
    return ((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(entity, "TeamcityBuildConfMapping")).isAccessible(CurrentUserResidence.getResident(), issue, entity);
  }

  public boolean isAccessible(final Entity entity) {
    // Passes a null issue, so the project-assignee rule in the three-argument overload cannot
    // grant access.
    return ((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(entity, "TeamcityBuildConfMapping")).isAccessible(CurrentUserResidence.getResident(), null, entity);
  }

  /**
   * The rules apply in order: a null user is refused; an unrestricted mapping allows everyone; a
   * restricted mapping with no groups also allows everyone; otherwise membership in a visible
   * group, or being an assignee of the issue's project, allows access. For example, a restricted
   * mapping with group G lets a user outside G in only through the issue's project assignees.
   */
  public boolean isAccessible(Entity user, Entity issue, final Entity entity) {
    if (EntityOperations.equals(user, null)) {
      return false;
    }
    if (!((Boolean) PrimitiveAssociationSemantics.get(entity, "accessRestricted", Boolean.class, null))) {
      return true;
    }
    if (QueryOperations.isEmpty(new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.<Entity>getToMany(entity, "visibleForGroups")))) {
      return true;
    }
    if (!(QueryOperations.isEmpty(QueryOperations.<Entity>intersect(((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getUserGroups(user), new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.<Entity>getToMany(entity, "visibleForGroups")))))) {
      return true;
    }
    if (!(EntityOperations.equals(issue, null))) {
      if (QueryOperations.contains(new StaticTypedIterableDecorator("User", AssociationSemantics.<Entity>getToMany(AssociationSemantics.<Entity>getToOne(issue, "project"), "assignees")), user)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Reusing an existing entity also resets its positions, so its next sync starts from scratch.
   * Either way the mapping points to the default server.
   */
  public static Entity constructor(final Entity existing) {
    Entity entity;
    if (EntityOperations.equals(existing, null)) {
      entity = DnqUtils.getCurrentTransientSession().newEntity("TeamcityBuildConfMapping");
    } else {
      entity = existing;
    }
    DirectedAssociationSemantics.<Entity>setToOne(entity, "server", TeamcityServerImpl.getDefault());
    ((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(entity, "TeamcityBuildConfMapping")).reset(entity);
    return entity;
  }

  public static Entity find(final Entity project) {
    // Only the first mapping linked to the project is returned, even if more than one exists.
    return QueryOperations.<Entity>getFirst(new TreeKeepingEntityIterable(null, "TeamcityBuildConfMapping", new QueryTree.LinkEqual("project", project)));
  }

  /**
   * Shared by all instances and threads; entities are keys, so locking depends on Entity equality.
   */
  private static final Set<Entity> PROGRESS = SetSequence.fromSet(new HashSet<Entity>());
  /**
   * Entries are overwritten but never removed.
   */
  private static final Map<Entity, String> progressMessages = MapSequence.fromMap(new HashMap<Entity, String>());
  private static Map<Entity, String> stateMessages = MapSequence.fromMap(new HashMap<Entity, String>());
  protected static Log log = LogFactory.getLog(TeamcityBuildConfMappingImpl.class);
}
