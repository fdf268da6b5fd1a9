/*
 * Persistent behaviour for a mapping between a TeamCity build configuration and an issue project.
 * The mapping keeps two cursors on the entity: the last VCS change id and the last build id and
 * number, with -1 and null meaning nothing has been seen yet. process takes a per-mapping run lock
 * and opens a REST client for the mapping's server. It then refreshes the display names, links
 * issues named in new commit comments to those changes, and walks the builds after the last known
 * one. For each build it can create a build element, set the build field and apply the mapping's
 * command to issues. Progress and result text go to a separate aux bean, and every entry point
 * takes the mapping entity as its last argument.
 */
package jetbrains.charisma.teamcity.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jetbrains.buildServer.server.rest.data.Build;
import jetbrains.buildServer.server.rest.data.Builds;
import jetbrains.buildServer.server.rest.data.Change;
import jetbrains.buildServer.server.rest.data.ChangeRef;
import jetbrains.buildServer.server.rest.data.Changes;
import jetbrains.buildServer.server.rest.data.IssueUsage;
import jetbrains.charisma.customfields.complex.build.BuildsBundleImpl;
import jetbrains.charisma.customfields.complex.build.MultiBuildFieldType;
import jetbrains.charisma.event.EventMarker;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.QuartzThreadExecutor;
import jetbrains.charisma.service.IssueAssigneeService;
import jetbrains.charisma.smartui.commands.CommandUtil;
import jetbrains.charisma.smartui.parser.search.RequestBuilder;
import jetbrains.charisma.teamcity.rest.TeamcityRest;
import jetbrains.charisma.teamcity.ui.BadMappingCommand_HtmlTemplateComponent;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTimeZone;
import org.apache.commons.lang.StringUtils;

/**
 * Holds no per-entity fields; each method reads and writes the entity passed to it, and calls
 * between methods go through the instance registered in run via
 * DnqUtils.getPersistentClassInstance.
 */
public class TeamcityBuildConfMappingImpl extends BasePersistentClassImpl {
  /**
   * Entity type name used both to register this instance in run and to build new entities in the
   * static constructor.
   */
  private static String __ENTITY_TYPE__ = "TeamcityBuildConfMapping";


  /**
   * DOTALL lets the lazy prefix span newlines, and group 1 captures a run of two or more newlines;
   * processChange uses the group start as the cut point when the whole comment matches.
   */
  private static final Pattern COMMENT_PATTERN = Pattern.compile(".+?(\n\n+)", Pattern.DOTALL);
  /**
   * Placeholder in the query that transformQuery replaces with the current build's start time.
   */
  public static final String BUILD_TIME = "${build.time}";
  /**
   * Placeholder replaced with the time of the previously processed build, so the default query
   * selects issues resolved between two consecutive builds.
   */
  public static final String PREV_BUILD_TIME = "${prev.build.time}";
  /**
   * Same text as the query value the constructor stores on new mappings.
   */
  public static final String DEFAULT_QUERY = "State: Fixed State: Verified resolved date: ${prev.build.time} .. ${build.time}";

  /**
   * Shared by all instances; logInfo and logException prefix every message with the mapping name.
   */
  protected static Log log = LogFactory.getLog(TeamcityBuildConfMappingImpl.class);


  /**
   * Registers this object as the behaviour for the entity type, so every
   * getPersistentClassInstance lookup in this class resolves back to it.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String entityType) {
    // The base constructor creates the raw entity; the defaults below are set on it before it is
    // returned.
    Entity entity = super._constructor(entityType);

    // New mappings point at the default TeamCity server and are maintained by the user creating
    // them; the maintainer later acts as the principal for searches and commands.
    DirectedAssociationSemantics.setToOne(entity, "server", TeamcityServerImpl.getDefault());
    DirectedAssociationSemantics.setToOne(entity, "maintainer", CurrentUserResidence.getResident());
    // Both issue-processing modes and the mapping itself start enabled, and the query starts as
    // the default date-window query.
    PrimitiveAssociationSemantics.set(entity, "processRelatedIssues", Boolean.valueOf(true), Boolean.class);
    PrimitiveAssociationSemantics.set(entity, "query", "State: Fixed State: Verified resolved date: ${prev.build.time} .. ${build.time}", String.class);
    PrimitiveAssociationSemantics.set(entity, "processMatchingIssues", Boolean.valueOf(true), Boolean.class);
    PrimitiveAssociationSemantics.set(entity, "enabled", Boolean.valueOf(true), Boolean.class);
    // Sets the cursors to their "nothing seen" values, so the first process call discovers the
    // latest build through syncLastKnownBuild.
    reset(entity);

    return entity;
  }


  private static final String NOTIFICATION_SUBJECT = "";

  @Override
  public void executeBeforeFlushTrigger(final Entity entity) {
    super.executeBeforeFlushTrigger(entity);

    // A build field is optional, but when one is set it must belong to the mapping's project.
    // Otherwise the flush fails with a localized validation error, which is attached to the entity
    // only when the entity has not been removed.
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(entity, "buildField"), null)) && !(QueryOperations.contains(AssociationSemantics.getToMany(AssociationSemantics.getToOne(entity, "project"), "fields"), AssociationSemantics.getToOne(entity, "buildField")))) {
      throw (EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TeamcityBuildConfMapping.Selected_build_field_is_not_a_custom_field_of_selected_project", new Object[]{}))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TeamcityBuildConfMapping.Selected_build_field_is_not_a_custom_field_of_selected_project", new Object[]{}), (TransientEntity) entity)));
    }
    // Compares the new build type id with the value before this transaction. When the
    // configuration changes, the cursors are reset so that the new configuration is scanned from
    // its latest build rather than from an id that belongs to the old one.
    if (notEquals(PrimitiveAssociationSemantics.get(entity, "teamcityBuildTypeId", String.class, null), PrimitiveAssociationSemantics.getOldValue((TransientEntity) entity, "teamcityBuildTypeId", String.class, null))) {
      ((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(entity, "TeamcityBuildConfMapping")).reset(entity);
    }
  }

  /**
   * -1 is the sentinel that getLastKnownBuild checks before asking TeamCity for a stored build;
   * the change cursor is passed as is to getChangesSince.
   */
  public void reset(final Entity entity) {
    PrimitiveAssociationSemantics.set(entity, "teamcityLastChangeId", -1, Long.class);
    PrimitiveAssociationSemantics.set(entity, "teamcityLastBuildId", -1, Long.class);
    PrimitiveAssociationSemantics.set(entity, "teamcityLastBuildNumber", null, String.class);
  }

  /**
   * Returns at once; process runs later on the Quartz executor inside a transaction opened by
   * _Txn.run, because the worker thread has none of its own.
   */
  public void processAsync(final Entity entity) {
    ((QuartzThreadExecutor) ServiceLocator.getBean("quartzThreadExecutor")).execute(new Runnable() {
      public void run() {
        _Txn.run(new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            process(entity);
          }
        });
      }

    });
  }

  public void process(final Entity entity) {
    // Both the mapping and its server must be enabled; if either flag is false the run stops after
    // an info log and touches no state messages.
    if (false == ((Boolean) PrimitiveAssociationSemantics.get(entity, "enabled", Boolean.class, null) && (Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "server"), "enabled", Boolean.class, null))) {
      ((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(entity, "TeamcityBuildConfMapping")).logInfo("Mapping disabled. Return", entity);
      return;
    }
    if (log.isInfoEnabled()) {
      log.info("Process configuration [" + getName(entity) + "]");
    }
    final TeamcityBuildConfMappingAux aux = (TeamcityBuildConfMappingAux) ServiceLocator.getBean("teamcityBuildConfMappingAux");

    // The aux bean's run lock keeps two runs of the same mapping from overlapping; a second caller
    // only logs and returns.
    if (!(aux.aquireRunLock(entity))) {
      if (log.isInfoEnabled()) {
        log.info("[" + getName(entity) + "] Already in progress. Return.");
      }
      return;
    }

    try {
      // Created inside the try, so the lock is released in the finally block even when no client
      // can be built and the method returns early.
      final TeamcityRest rest = TeamcityRest.create(AssociationSemantics.getToOne(entity, "server"));
      if (rest == null) {
        return;
      }
      // The order matters: messages are cleared first so that step failures append to a fresh
      // state message, and names are synced before the other steps so that log prefixes use
      // current names. Each of the next three calls catches its own exceptions, so one failing
      // step does not skip the later ones.
      initMessages(entity);
      syncNames(rest, entity);
      processChanges(rest, entity);
      processBuilds(rest, entity);
      // Adds a final "Synchronized at" line formatted in the application time zone with the
      // gmailLike formatter, after any error lines added by the steps.
      addStateMessage(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TeamcityBuildConfMapping.Synchronized_at_{0}", new Object[]{DateTimeOperations.print(DateTimeOperations.convert(System.currentTimeMillis(), ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance((Entity) ServiceLocator.getBean("applicationMetaData"), "ApplicationMetaData")).getTimeZone((Entity) ServiceLocator.getBean("applicationMetaData"))), DateFormats.INSTANCE.getFormatter("gmailLike"), ((Localizer) ServiceLocator.getBean("localizer")).getLocale())}), entity);
    } finally {
      // Always runs, including after the early return for a missing REST client.
      aux.releaseRunLock(entity);
    }
  }

  /**
   * Clearing the state message makes addStateMessage start a new list for this run.
   */
  private void initMessages(final Entity entity) {
    ((TeamcityBuildConfMappingAux) ServiceLocator.getBean("teamcityBuildConfMappingAux")).setStateMessage(entity, null);
    setProgressMessage(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TeamcityBuildConfMapping.Synchronizing", new Object[]{}), entity);
  }

  private void setProgressMessage(final String message, final Entity entity) {
    ((TeamcityBuildConfMappingAux) ServiceLocator.getBean("teamcityBuildConfMappingAux")).setProgressMessage(entity, message);
  }

  /**
   * Appends to the stored state message using an HTML line break. For example, "A" plus "B" gives
   * "A<br/>B", while a null or empty current message gives just "B".
   */
  private void addStateMessage(final String msg, final Entity entity) {
    String stateMessage = ((TeamcityBuildConfMappingAux) ServiceLocator.getBean("teamcityBuildConfMappingAux")).getStateMessage(entity);
    StringBuilder sb = new StringBuilder();
    if (stateMessage != null && stateMessage.length() > 0) {
      sb.append(stateMessage);
      sb.append("<br/>");
    }
    sb.append(msg);
    ((TeamcityBuildConfMappingAux) ServiceLocator.getBean("teamcityBuildConfMappingAux")).setStateMessage(entity, sb.toString());
  }

  /**
   * Returns the build behind the stored id when TeamCity can still supply it. Otherwise it
   * rediscovers one through syncLastKnownBuild, which also rewrites the cursors.
   */
  private Build getLastKnownBuild(final TeamcityRest rest, final Entity entity) {
    setProgressMessage(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TeamcityBuildConfMapping.Get_last_known_build", new Object[]{}), entity);

    Build b = null;
    // Only a real id is looked up; any lookup exception is swallowed so that the fallback below
    // runs.
    if (((Long) PrimitiveAssociationSemantics.get(entity, "teamcityLastBuildId", Long.class, null)) != -1) {
      try {
        b = rest.getBuild(((Long) PrimitiveAssociationSemantics.get(entity, "teamcityLastBuildId", Long.class, null)).longValue());
      } catch (Exception ignored) {
        // falls back to syncLastKnownBuild below
      }
    }
    if (b == null) {
      b = syncLastKnownBuild(rest, entity);
    }
    return b;
  }

  /**
   * Refreshes the cached TeamCity project and build type names that getName shows. If the project
   * lookup throws, the build type name is not refreshed either, and the failure is added to the
   * state message as a warning.
   */
  public void syncNames(final TeamcityRest rest, final Entity entity) {
    setProgressMessage(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TeamcityBuildConfMapping.Sync_project_and_build_type_names", new Object[]{}), entity);
    try {
      PrimitiveAssociationSemantics.set(entity, "teamcityProjectName", rest.getProject(((String) PrimitiveAssociationSemantics.get(entity, "teamcityProjectId", String.class, null))).name, String.class);
      PrimitiveAssociationSemantics.set(entity, "teamcityBuildTypeName", rest.getBuildType(((String) PrimitiveAssociationSemantics.get(entity, "teamcityBuildTypeId", String.class, null))).name, String.class);
    } catch (Exception e) {
      ((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(entity, "TeamcityBuildConfMapping")).logException(e, "Failed to synchronize names", false, true, entity);
    }
  }

  /**
   * lastBuild is a mutable wrapper because the anonymous visitor below must advance it from build
   * to build.
   */
  public void processBuilds(final TeamcityRest rest, final Entity entity) {
    final Wrappers._T<Build> lastBuild = new Wrappers._T<Build>();
    List<Build> builds;
    try {
      // This may overwrite teamcityLastBuildId through syncLastKnownBuild, which is why the id is
      // read again on the next call instead of being cached.
      lastBuild.value = getLastKnownBuild(rest, entity);

      if (lastBuild.value == null) {
        // Without a starting build there is no date window, so the run records that no build was
        // found and stops.
        addStateMessage(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TeamcityBuildConfMapping.Can_t_find_any_successful_build_to_update_Fixed_In_Build_fields", new Object[]{}), entity);
        return;
      }

      // Asks for builds of this configuration after the last processed build id; the third
      // argument is the negated processRedBuilds flag, and the same flag is used in
      // syncLastKnownBuild.
      builds = rest.getBuildsSince(((String) PrimitiveAssociationSemantics.get(entity, "teamcityBuildTypeId", String.class, null)), (Long) PrimitiveAssociationSemantics.get(entity, "teamcityLastBuildId", Long.class, null), !((Boolean) PrimitiveAssociationSemantics.get(entity, "processRedBuilds", Boolean.class, null)));

      // No new builds means nothing to do and no state message is added.
      if (ListSequence.fromList(builds).isEmpty()) {
        return;
      }
    } catch (Exception e) {
      ((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(entity, "TeamcityBuildConfMapping")).logException(e, "Failed to process builds", false, true, entity);
      return;
    }

    try {
      // Builds are visited in reverse list order, so the stored last build ends up being the first
      // element of the list. lastBuild.value advances after each build, so every build's query
      // window starts at the build processed before it.
      ListSequence.fromList(builds).reversedList().visitAll(new IVisitor<Build>() {
        // Each step can supply the YouTrack build element to the next. With addEachBuild it is
        // created up front, the query step creates it only when issues match, and the
        // related-issues step creates it if it is still null.
        public void visit(Build build) {
          setProgressMessage(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TeamcityBuildConfMapping.Process_TeamCity_build_{0}", new Object[]{build.number}), entity);
          Entity youTrackBuild = null;
          if ((Boolean) PrimitiveAssociationSemantics.get(entity, "addEachBuild", Boolean.class, null)) {
            youTrackBuild = findOrCreateBuild(rest.getTeamcityServer(), build, entity);
          }
          if ((Boolean) PrimitiveAssociationSemantics.get(entity, "processMatchingIssues", Boolean.class, null)) {
            youTrackBuild = processIssuesMatchingQuery(rest, youTrackBuild, lastBuild.value, build, entity);
          }
          if ((Boolean) PrimitiveAssociationSemantics.get(entity, "processRelatedIssues", Boolean.class, null)) {
            processRelatedIssues(rest, build, youTrackBuild, entity);
          }
          // The cursor moves only after all steps for this build finish; if a later build throws,
          // the catch below ends the loop and the cursor stays at the last completed build.
          PrimitiveAssociationSemantics.set(entity, "teamcityLastBuildId", build.id, Long.class);
          PrimitiveAssociationSemantics.set(entity, "teamcityLastBuildNumber", build.number, String.class);
          lastBuild.value = build;
        }
      });
    } catch (Exception e) {
      ((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(entity, "TeamcityBuildConfMapping")).logException(e, "Exception while processing builds", true, true, entity);
    }
  }

  /**
   * Pages through VCS changes of the TeamCity project after the stored change id, handling each
   * page in the callback.
   */
  public void processChanges(final TeamcityRest rest, final Entity entity) {
    setProgressMessage(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TeamcityBuildConfMapping.Process_VCS_changes_since_{0}", new Object[]{PrimitiveAssociationSemantics.get(entity, "teamcityLastChangeId", Long.class, null)}), entity);
    try {
      rest.getChangesSince(((String) PrimitiveAssociationSemantics.get(entity, "teamcityProjectId", String.class, null)), ((Long) PrimitiveAssociationSemantics.get(entity, "teamcityLastChangeId", Long.class, null)).longValue(), new _FunctionTypes._void_P1_E0<Changes>() {
        public void invoke(Changes changes) {
          // Empty pages are skipped without changing the cursor.
          if (changes.changes.isEmpty()) {
            return;
          }
          // The progress text treats the last element as the oldest revision and the first element
          // as the newest.
          setProgressMessage(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TeamcityBuildConfMapping.Link_issues_with_changes_Revisions_from_{0}_to_{1}", new Object[]{changes.changes.get(changes.changes.size() - 1).version, changes.changes.get(0).version}), entity);
          // The cursor only moves forward, to the first element's id, and it moves before the page
          // is processed. For example, a cursor of 100 and a page headed by id 120 stores 120 even
          // if some changes in that page then fail.
          if (changes.changes.get(0).id > ((Long) PrimitiveAssociationSemantics.get(entity, "teamcityLastChangeId", Long.class, null))) {
            PrimitiveAssociationSemantics.set(entity, "teamcityLastChangeId", changes.changes.get(0).id, Long.class);
          }
          processChanges(rest, changes, entity);
        }
      });
    } catch (Exception e) {
      ((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(entity, "TeamcityBuildConfMapping")).logException(e, "Failed to process changes", false, true, entity);
    }
  }

  /**
   * Reverses the page so that changes are handled oldest first. A change that cannot be fetched is
   * logged with a state message and skipped, while a processing failure is logged as an error
   * without a state message, and the loop continues in both cases.
   */
  private void processChanges(final TeamcityRest rest, final Changes changes, final Entity entity) {
    List<ChangeRef> list = ListSequence.fromList(changes.changes).reversedList();
    ((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(entity, "TeamcityBuildConfMapping")).logInfo("Processing changes " + IterableUtils.join(ListSequence.fromList(list).select(new ISelector<ChangeRef, String>() {
      public String select(ChangeRef it) {
        return "" + it.id;
      }
    }), " "), entity);
    for (ChangeRef cr : list) {
      Change c;
      try {
        c = rest.getChange(cr);
      } catch (Exception e) {
        ((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(entity, "TeamcityBuildConfMapping")).logException(e, "Failed to process change " + cr.id, false, true, entity);
        continue;
      }
      try {
        processChange(rest, c, entity);
      } catch (Exception e) {
        ((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(entity, "TeamcityBuildConfMapping")).logException(e, "Exception while processing changes", true, false, entity);
      }
    }
  }

  /**
   * Links the change to every issue its commit comment mentions, limited to issues in the
   * mapping's project.
   */
  private void processChange(final TeamcityRest rest, final Change c, final Entity entity) {
    String comment = c.comment;
    // The trimmed comment feeds only the debug log below. For example, "Fix X\n\n" matches and
    // becomes "Fix X", while issue extraction still reads the untrimmed c.comment.
    Matcher m = COMMENT_PATTERN.matcher(comment);
    if (m.matches()) {
      comment = StringUtils.substring(comment, 0, m.start(1));
    }
    if (log.isDebugEnabled()) {
      log.debug("Process TeamCity change [" + c.id + "] with comment [" + comment + "]");
    }

    for (final Entity issue : Sequence.fromIterable(CommandUtil.extractIssues(c.comment))) {
      if (EntityOperations.equals(AssociationSemantics.getToOne(issue, "project"), AssociationSemantics.getToOne(entity, "project"))) {
        // Each link is written in its own new transaction rather than in the caller's transaction.
        _Txn.runNew(new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            TCIntegrationMethods.addChange(issue, rest, c);
          }
        });
      }
    }
  }

  /**
   * Takes the first build ref TeamCity returns for this configuration, with -1 as the starting id,
   * and fetches that build in full.
   */
  private Build syncLastKnownBuild(final TeamcityRest rest, final Entity entity) {
    setProgressMessage(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TeamcityBuildConfMapping.Find_last_build", new Object[]{}), entity);
    Build lastBuild = null;
    try {
      final Builds lastBuilds = rest.getBuildsRefsSince(((String) PrimitiveAssociationSemantics.get(entity, "teamcityBuildTypeId", String.class, null)), !((Boolean) PrimitiveAssociationSemantics.get(entity, "processRedBuilds", Boolean.class, null)), -1L);
      if (lastBuilds.builds != null && lastBuilds.builds.size() > 0) {
        lastBuild = rest.getBuild(lastBuilds.builds.get(0));
      }
    } catch (Exception e) {
      ((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(entity, "TeamcityBuildConfMapping")).logException(e, "Failed to retrieve information about builds", false, false, entity);
    }
    // The cursors always end up consistent with the result: the build's id and number, or -1 and
    // null when none was found.
    if (lastBuild != null) {
      PrimitiveAssociationSemantics.set(entity, "teamcityLastBuildId", lastBuild.id, Long.class);
      PrimitiveAssociationSemantics.set(entity, "teamcityLastBuildNumber", lastBuild.number, String.class);
    } else {
      PrimitiveAssociationSemantics.set(entity, "teamcityLastBuildId", -1, Long.class);
      PrimitiveAssociationSemantics.set(entity, "teamcityLastBuildNumber", null, String.class);
    }
    return lastBuild;
  }

  /**
   * Returns "" when the stored query is null or blank, which processIssuesMatchingQuery treats as
   * "skip". Otherwise both placeholders are replaced with dates in the maintainer's time zone,
   * using the parsableTimeFormat formatter and the localizer's locale.
   */
  private String transformQuery(final Long prevBuildDate, final Long newBuildDate, final Entity entity) {
    if (isEmptyQuery(trimQuery(((String) PrimitiveAssociationSemantics.get(entity, "query", String.class, null))))) {
      return "";
    }
    DateTimeZone timeZone = ((UserImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "maintainer"), "User")).getTimeZone(AssociationSemantics.getToOne(entity, "maintainer"));
    return ((String) PrimitiveAssociationSemantics.get(entity, "query", String.class, null)).replace(BUILD_TIME, DateTimeOperations.print(DateTimeOperations.convert(newBuildDate, timeZone), DateFormats.INSTANCE.getFormatter("parsableTimeFormat"), ((Localizer) ServiceLocator.getBean("localizer")).getLocale())).replace(PREV_BUILD_TIME, DateTimeOperations.print(DateTimeOperations.convert(prevBuildDate, timeZone), DateFormats.INSTANCE.getFormatter("parsableTimeFormat"), ((Localizer) ServiceLocator.getBean("localizer")).getLocale()));
  }

  /**
   * Returns null when the mapping has no build field, so callers can hold a null build. Otherwise
   * it finds or creates the element named after the build number in the field's BuildsBundle.
   */
  private Entity findOrCreateBuild(final Entity server, final Build teamcityBuild, final Entity entity) {
    if (EntityOperations.equals(AssociationSemantics.getToOne(entity, "buildField"), null)) {
      return null;
    }
    Entity bundle = DnqUtils.cast(AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "buildField"), "bundle"), "BuildsBundle");
    Entity build = ((BuildsBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "BuildsBundle")).findOrCreateElement(teamcityBuild.number, bundle);
    // The assemble date and TeamCity attributes are rewritten on every call, so a reused element
    // takes on the data of the latest build with that number.
    PrimitiveAssociationSemantics.set(build, "assembleDate", TeamcityRest.toDatetime(teamcityBuild.finishDate));
    TeamcityBuild tb = TeamcityBuild.get(build);
    tb.setServer(server);
    tb.setBuildId(teamcityBuild.id + "");
    tb.setBuildTypeId(teamcityBuild.buildType.id);
    tb.setBuildTypeName(teamcityBuild.buildType.name);
    return build;
  }

  /**
   * Used in every log line; Java string concatenation turns unsynced names into "null: null".
   */
  public String getName(final Entity entity) {
    return (String) PrimitiveAssociationSemantics.get(entity, "teamcityProjectName", String.class, null) + ": " + (String) PrimitiveAssociationSemantics.get(entity, "teamcityBuildTypeName", String.class, null);
  }

  /**
   * Searches for issues with the mapping's query, windowed between the previous build and this
   * one, and processes each match. It returns the build element, which may have been created here.
   */
  private Entity processIssuesMatchingQuery(final TeamcityRest rest, Entity youTrackBuild, final Build lteamcityLstBuild, final Build teamcityBuild, final Entity entity) {
    final Wrappers._T<Entity> _youTrackBuild = new Wrappers._T<Entity>(youTrackBuild);

    // The lower bound comes from the previous processed build's start date with 1000 added, and
    // the upper bound from this build's start date.
    final String query = transformQuery(TeamcityRest.toDatetime(lteamcityLstBuild.startDate + 1000L), TeamcityRest.toDatetime(teamcityBuild.startDate), entity);

    setProgressMessage(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TeamcityBuildConfMapping.Process_resolved_issues_for_build_{0}", new Object[]{query, teamcityBuild.number}), entity);
    // A blank transformed query returns the incoming build element unchanged, even if it is null.
    if (isEmptyQueryTrimmed(query == null ? null : query.trim())) {
      return _youTrackBuild.value;
    }

    Iterable<Entity> issues;
    try {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(AssociationSemantics.getToOne(entity, "maintainer"));
      issues = (new RequestBuilder(query, AssociationSemantics.getToOne(entity, "project"))).secure().issues();
    } finally {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
    }
    if (!(QueryOperations.isEmpty(issues))) {
      ((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(entity, "TeamcityBuildConfMapping")).logInfo("Processing issues matching query '" + query + "': " + IterableUtils.join(Sequence.fromIterable(issues).select(new ISelector<Entity, String>() {
        public String select(Entity it) {
          return ((IssueImpl) DnqUtils.getPersistentClassInstance(it, "Issue")).getId(it);
        }
      }), " "), entity);
      // The build element is created only when at least one issue matched, so empty windows create
      // no element unless addEachBuild already did.
      if (EntityOperations.equals(_youTrackBuild.value, null)) {
        _youTrackBuild.value = findOrCreateBuild(rest.getTeamcityServer(), teamcityBuild, entity);
      }
      Sequence.fromIterable(issues).toListSequence().visitAll(new IVisitor<Entity>() {
        public void visit(Entity issue) {
          // Pending changes are flushed before each issue, so work already done is written before
          // processIssue can revert the session.
          DnqUtils.getCurrentTransientSession().flush();
          processIssue(issue, _youTrackBuild.value, teamcityBuild, entity);
        }
      });
    }

    return _youTrackBuild.value;
  }

  /**
   * Handles issues that TeamCity itself reports as related to the build. Changes are attached to
   * every related issue, but only issues that are already resolved get the build field and the
   * command.
   */
  private void processRelatedIssues(final TeamcityRest rest, final Build teamcityBuild, final Entity youTrackBuild, final Entity entity) {
    setProgressMessage(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TeamcityBuildConfMapping.Process_teamcity_related_issues_for_build_{0}", new Object[]{teamcityBuild.number}), entity);
    Iterable<IssueUsage> relatedTeamcityIssues;
    if (teamcityBuild.relatedIssues == null || Sequence.fromIterable((relatedTeamcityIssues = teamcityBuild.relatedIssues.issueUsage)).isEmpty()) {
      return;
    }
    // findOrCreateBuild may still return null when there is no build field; processIssue then only
    // applies the command.
    final Entity build = EntityOperations.equals(youTrackBuild, null) ? findOrCreateBuild(rest.getTeamcityServer(), teamcityBuild, entity) : youTrackBuild;
    List<IssueUsage> relatedIssues = Sequence.fromIterable(relatedTeamcityIssues).toListSequence();

    ((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(entity, "TeamcityBuildConfMapping")).logInfo("Processing related issues :" + IterableUtils.join(ListSequence.fromList(relatedIssues).select(new ISelector<IssueUsage, String>() {
      public String select(IssueUsage it) {
        return it.issue.id;
      }
    }), " "), entity);
    ListSequence.fromList(relatedIssues).visitAll(new IVisitor<IssueUsage>() {
      public void visit(IssueUsage teamcityIssue) {
        final Entity issue = IssueImpl.fromId(teamcityIssue.issue.id);
        // Ids unknown locally and issues of other projects are ignored.
        if (EntityOperations.equals(issue, null) || !(EntityOperations.equals(AssociationSemantics.getToOne(issue, "project"), AssociationSemantics.getToOne(entity, "project")))) {
          return;
        }
        addChanges(rest, issue, teamcityIssue.changes, entity);
        DnqUtils.getCurrentTransientSession().flush();
        if (((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isResolved(issue)) {
          processIssue(issue, build, teamcityBuild, entity);
        }
      }
    });
  }

  /**
   * getChange is called outside any try, so a fetch failure propagates through the visitor to
   * processBuilds, which ends processing of the remaining builds.
   */
  private void addChanges(final TeamcityRest rest, final Entity issue, final Changes changes, final Entity entity) {
    if (changes == null || changes.changes == null || changes.changes.isEmpty()) {
      return;
    }
    for (ChangeRef changeRef : ListSequence.fromList(changes.changes)) {
      final Change change = rest.getChange(changeRef);
      _Txn.runNew(new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          TCIntegrationMethods.addChange(issue, rest, change);
        }
      });
    }
  }

  /**
   * Decides visibility per user. A null user is denied, an unrestricted mapping or one with no
   * groups is allowed, a shared group allows, and an assignee of the issue's project is also
   * allowed. For example, a restricted mapping with groups {A} and a user only in B is allowed
   * only if a non-null issue's project lists that user as an assignee.
   */
  public boolean isAccessible(Entity user, final Entity issue, final Entity entity) {
    if (EntityOperations.equals(user, null)) {
      return false;
    }
    if (false == ((Boolean) PrimitiveAssociationSemantics.get(entity, "accessRestricted", Boolean.class, null))) {
      return true;
    }
    if (QueryOperations.isEmpty(AssociationSemantics.getToMany(entity, "visibleForGroups"))) {
      return true;
    }
    boolean intersect = !(QueryOperations.isEmpty(QueryOperations.intersect(((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getUserGroups(user), AssociationSemantics.getToMany(entity, "visibleForGroups"))));
    if (intersect) {
      return true;
    }
    if (!(EntityOperations.equals(issue, null)) && QueryOperations.contains(IssueAssigneeService.getSortedAssignees(AssociationSemantics.getToOne(issue, "project")), user)) {
      return true;
    }
    return false;
  }

  /**
   * Decides whether the build field already counts as holding this build. An issue with no value
   * returns false.
   */
  private boolean containsIssueBuild(final Entity issue, final Entity build, final Entity entity) {
    Entity prototype = AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "buildField"), "prototype");
    if (((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype).getValue(issue, prototype) == null) {
      return false;
    }

    // For a multi-build field, a match is any existing build with the same TeamCity build type id,
    // so each configuration contributes at most one build per issue.
    if (((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype) instanceof MultiBuildFieldType) {
      Iterable<Entity> builds = Sequence.fromIterable(((MultiBuildFieldType) ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype)).getValue(issue, prototype)).toListSequence();
      final String buildTypeId = TeamcityBuild.get(build).getBuildTypeId();
      return !(QueryOperations.isEmpty(Sequence.fromIterable(builds).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return equal(TeamcityBuild.get(it).getBuildTypeId(), buildTypeId);
        }
      })));
    }
    // For a single-value field any existing value counts as present, so addOrReplaceValue leaves
    // it as it is.
    return true;
  }

  /**
   * Does nothing when containsIssueBuild reports the build as present. Otherwise a multi-build
   * field gets the build appended to its current list, and a single field is set to it.
   */
  private void addOrReplaceValue(final Entity issue, final Entity build, final Entity entity) {
    if (((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(entity, "TeamcityBuildConfMapping")).containsIssueBuild(issue, build, entity)) {
      return;
    }
    if (((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "buildField"), "prototype"), "AbstractCustomFieldPrototype")).getType(AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "buildField"), "prototype")) instanceof MultiBuildFieldType) {
      final Entity type = AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "buildField"), "prototype");
      Iterable<Entity> builds = ((MultiBuildFieldType) ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(type, "AbstractCustomFieldPrototype")).getType(type)).getValue(issue, type);
      // add new build
      ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(type, "CustomFieldPrototype")).setValue(issue, Sequence.fromIterable(QueryOperations.concat(builds, QueryOperations.singleton(build))).toListSequence(), type);
    } else {
      ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "buildField"), "prototype"), "CustomFieldPrototype")).setValue(issue, build, AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "buildField"), "prototype"));
    }
  }

  /**
   * Runs as the maintainer with the TeamCity change event marker set, so the field update and
   * command are attributed to this integration.
   */
  private void processIssue(final Entity issue, final Entity youtrackBuild, final Build teamcityBuild, final Entity entity) {
    try {
      try {
        ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(AssociationSemantics.getToOne(entity, "maintainer"));
        ((EventMarker) ServiceLocator.getBean("teamcityChangeEventMarker")).add();
        if (false == (EntityOperations.equals(AssociationSemantics.getToOne(entity, "buildField"), null))) {
          ((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(entity, "TeamcityBuildConfMapping")).addOrReplaceValue(issue, youtrackBuild, entity);
        }
        if (false == (isEmptyCommand(trimCommand((String) PrimitiveAssociationSemantics.get(entity, "command", String.class, null))))) {
          // Every "${build}" in the command becomes the build number; for example, "Fixed in build
          // ${build}" with build 1234 becomes "Fixed in build 1234".
          final String command = ((String) PrimitiveAssociationSemantics.get(entity, "command", String.class, null)).replace("${build}", teamcityBuild.number);
          // A command with errors is not an exception: the maintainer is notified with two
          // renderings of the same template, the second for Jabber and prefixed with a line break.
          if (CommandUtil.applyCommandToIssue(issue, command).hasErrors()) {
            TeamcityChangeImpl.notifyUser(AssociationSemantics.getToOne(entity, "maintainer"), new BadMappingCommand_HtmlTemplateComponent(new HashMap()).append$Issue(issue).append$Mapping(entity).append$IsForJabber(false).asString(), "<br/>" + new BadMappingCommand_HtmlTemplateComponent(new HashMap()).append$Issue(issue).append$Mapping(entity).append$IsForJabber(true).asString());
          }
        }
        DnqUtils.getCurrentTransientSession().flush();
      } finally {
        ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
      }
    } catch (Exception e) {
      // On failure, unflushed changes for this issue are reverted and a warning is logged without
      // a state message; the event marker is removed in every case.
      DnqUtils.getCurrentTransientSession().revert();
      ((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(entity, "TeamcityBuildConfMapping")).logException(e, "Failed to set Fixed in Build field or apply command from mapping", false, false, entity);
    } finally {
      ((EventMarker) ServiceLocator.getBean("teamcityChangeEventMarker")).remove();
    }
  }

  /**
   * Error-level logging includes the stack trace. Warnings log only the message, with the trace
   * added at debug level. With addStateMessage set, the exception message is appended to the state
   * message, and a null message is appended as "null" by StringBuilder.
   */
  private void logException(Exception e, final String message, final boolean asError, boolean addStateMessage, final Entity entity) {
    if (addStateMessage) {
      addStateMessage(e.getMessage(), entity);
    }
    // Uses the same "TeamCity Integration [name]" prefix as logInfo, so both can be grepped
    // together.
    final String m = "TeamCity Integration [" + getName(entity) + "]: " + message + ". Reason: ";
    if (asError) {
      if (log.isErrorEnabled()) {
        log.error(m, e);
      }
    } else {
      if (log.isWarnEnabled()) {
        log.warn(m + e.getMessage());
      }
      if (log.isDebugEnabled()) {
        log.debug(m, e);
      }
    }
  }

  private void logInfo(final String message, final Entity entity) {
    if (log.isInfoEnabled()) {
      log.info("TeamCity Integration [" + getName(entity) + "]: " + message);
    }
  }

  /**
   * Creates a mapping entity with all defaults through the registered instance; run must have
   * registered it first.
   */
  public static Entity constructor() {
    return ((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }


  /**
   * Looks up the first mapping linked to the given project.
   */
  public static Entity find(final Entity project) {
    return QueryOperations.getFirst(QueryOperations.query(null, "TeamcityBuildConfMapping", new LinkEqual("project", project)));
  }


  /**
   * Collects once the projects the current user may update, then keeps only mappings whose project
   * is in that set.
   */
  public static Iterable<Entity> getAccessible() {
    final Set<Entity> accessibleProjects = SetSequence.fromSetWithValues(new HashSet<Entity>(), ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getProjects(Permission.UPDATE_PROJECT, CurrentUserResidence.getResident()));
    return Sequence.fromIterable(QueryOperations.queryGetAll("TeamcityBuildConfMapping")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return QueryOperations.contains(accessibleProjects, AssociationSemantics.getToOne(it, "project"));
      }
    });
  }

  /**
   * Null-safe inequality: two nulls are equal, and null differs from any non-null value.
   */
  private static boolean notEquals(Object first, Object second) {
    return ((first != null) ? !(first.equals(second)) : first != second);
  }

  /**
   * Does not trim; callers pass the value through trimQuery first, so a query of only spaces
   * counts as empty.
   */
  public static boolean isEmptyQuery(String value) {
    return (value == null || value.length() == 0);
  }

  public static String trimQuery(String value) {
    return (value == null ? null : value.trim());
  }

  /**
   * Same check as isEmptyQuery; processIssuesMatchingQuery trims before calling it.
   */
  public static boolean isEmptyQueryTrimmed(String value) {
    return (value == null || value.length() == 0);
  }

  /**
   * Null-safe equality used for comparing build type ids.
   */
  private static boolean equal(Object first, Object second) {
    return ((first != null) ? first.equals(second) : first == second);
  }

  /**
   * Does not trim; processIssue trims with trimCommand first, so a blank command is skipped.
   */
  public static boolean isEmptyCommand(String value) {
    return (value == null || value.length() == 0);
  }

  public static String trimCommand(String value) {
    return (value == null ? null : value.trim());
  }
}
