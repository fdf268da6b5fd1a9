/*
 * Serves the REST endpoints for one agile board's sprints. Each request first checks that the user
 * is logged in and, for most actions, a board permission. GET redirects to the user's most recent
 * sprint, and a path segment resolves, or creates, a sprint for a nested resource. PUT creates a
 * sprint and can move the unresolved issues of a named source sprint into it: the first 1000 in
 * the request, the rest in a background job run as the requesting user. Another endpoint lists the
 * non-working days of a month.
 */
package jetbrains.youtrack.agile.sprint.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.sun.jersey.spi.container.ResourceFilters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import jetbrains.charisma.customfields.complex.version.ProjectVersionsBundleImpl;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.UserActionJobContainer;
import jetbrains.charisma.rest.Int;
import jetbrains.charisma.rest.IsIssueAccessibleSecurityConstraint;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.charisma.rest.UrlUtilExt;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeArithmetics;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.rpc.rest.runtime.TransactionalResourceFilter;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.rpc.rest.runtime.Transformer;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.components.ComboOption;
import jetbrains.youtrack.agile.common.persistence.AgileImpl;
import jetbrains.youtrack.agile.common.rest.CanCreateSprintSecurityConstraint;
import jetbrains.youtrack.agile.common.rest.CheckSecurityConstraint;
import jetbrains.youtrack.agile.sprint.persistent.SprintImpl;
import jetbrains.youtrack.timetracking.plugin.WorkTimeSettingsImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;
import org.joda.time.Period;

import webr.framework.url.UrlUtil;

@ResourceFilters(TransactionalResourceFilter.class)
public class SprintSubresource implements Resource {


  protected static Log log = LogFactory.getLog(SprintSubresource.class);
  /**
   * The board every endpoint works on; it is null only when the no-argument constructor was used.
   */
  private final Entity agile;


  public SprintSubresource() {
    this.agile = null;
  }

  /**
   * Rejects a null board at once, so the methods below may dereference agile without checks.
   */
  public SprintSubresource(@NotNull Entity agile) {
    if (agile == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "agile", "jetbrains/youtrack/agile/sprint/rest/SprintSubresource", "<init>"));
    }
    this.agile = agile;
  }


  /**
   * getSprint may create a sprint for an unknown version name, so requesting a nested path can
   * write data.
   */
  @Path(value = "/{version}")
  public VersionSprintSubresource sub_Version(@PathParam(value = "version") String version) {
    return new VersionSprintSubresource(getSprint(version));
  }

  @GET
  public Response get(@QueryParam(value = "q") String q) {

    IsLoggedInSecurityConstraint.check();
    CheckSecurityConstraint.check(((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).canViewAgile(agile), null);

    Entity mostRecentSprint = ((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).getRecentSprint(CurrentUserResidence.getResident(), agile);
    UrlUtil.Url redirect = UrlUtil.getRestPathUri("agile").addPathElementsEncoded(((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).getUniqueId(agile)).addPathElementsEncoded("sprint").addPathElementsEncoded(((SprintImpl) DnqUtils.getPersistentClassInstance(mostRecentSprint, "Sprint")).getVersionName(mostRecentSprint)).addPathElements().addQueryParameters(new QueryParameter("q", q));
    return Response.status(Response.Status.TEMPORARY_REDIRECT).location(UrlUtilExt.toNoPrefixURI(redirect)).build();
  }

  @PUT
  public Response put(SprintSettings settings) {
    IsLoggedInSecurityConstraint.check();
    CanCreateSprintSecurityConstraint.check(agile);
    Entity lastActiveSprint = null;

    // When moving, the source sprint must be named and found; an empty or unknown name ends in the
    // localized IllegalStateException below.
    if (settings.getMoveUnresolvedIssuesToNewSprint()) {

      if (isNotEmpty(settings.getSourceSprintName())) {
        lastActiveSprint = ((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).getSprint(settings.getSourceSprintName(), agile);
      }

      if (EntityOperations.equals(lastActiveSprint, null)) {
        throw new IllegalStateException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Sprint.Cannot_move_unresolved_issues_from_previous_sprint_because_cannot_find_it"));
      }

      // Uses the trimmed name so the check and createSprint see the same name; both may receive
      // null.
      if (!((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).canCreateSprintForAllProjects(trimNullable(settings.getName()), agile)) {
        throw new IllegalStateException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Sprint.Cannot_move_unresolved_issues_to_new_sprint_because_cannot_create_it_in_all_agile_s_projects"));
      }
    }

    // The flush writes the new sprint to the store before the version lookups below query the
    // project bundles by its versionName.
    Entity sprint = ((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).createSprint(trimText(settings.getName()), settings.getStart(), settings.getFinish(), agile);
    DnqUtils.getCurrentTransientSession().flush();

    // Captured here because the background job runs outside this request and must act as this
    // user.
    final Entity user = CurrentUserResidence.getResident();

    if (settings.getMoveUnresolvedIssuesToNewSprint()) {

      // Maps each board project to whether the current user may change the sprint field of its
      // issues.
      final Map<Entity, Boolean> canChangeSprint = MapSequence.fromMap(new HashMap<Entity, Boolean>());
      // Computed once from the board's sprint field prototype and reused for every project.
      final boolean isSprintPrivate = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(agile, "versionPrototype"), "CustomFieldPrototype")).isPrivate(AssociationSemantics.getToOne(agile, "versionPrototype"));

      // Queries the source sprint with the localized unresolved search "#<unresolved>", through
      // the secured accessor, so only issues this user can see are moved.
      final Iterable<Entity> issues = ((SprintImpl) DnqUtils.getPersistentClassInstance(lastActiveSprint, "Sprint")).getSecuredUnsortedIssues("#" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.states.unresolved"), lastActiveSprint);

      // Maps each board project to its version named like the new sprint's versionName; getFirst
      // stores null when the project's bundle has no such version.
      final Map<Entity, Entity> projectToVersion = MapSequence.fromMap(new HashMap<Entity, Entity>());
      Sequence.fromIterable(AssociationSemantics.getToMany(agile, "projects")).visitAll(new IVisitor<Entity>() {
        public void visit(Entity project) {
          // Resolves the project's custom field for the board's sprint prototype, then casts its
          // bundle to a versions bundle.
          Entity bundle = DnqUtils.cast(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(agile, "versionPrototype"), "CustomFieldPrototype")).getProjectCustomField(project, AssociationSemantics.getToOne(agile, "versionPrototype")), "ProjectCustomField")).getBundle(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(agile, "versionPrototype"), "CustomFieldPrototype")).getProjectCustomField(project, AssociationSemantics.getToOne(agile, "versionPrototype"))), "ProjectVersionsBundle");
          MapSequence.fromMap(projectToVersion).put(project, QueryOperations.getFirst(QueryOperations.query(((ProjectVersionsBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "ProjectVersionsBundle")).getElements(bundle), "ProjectVersion", new PropertyEqual("name", (String) PrimitiveAssociationSemantics.get(sprint, "versionName", String.class, null)))));
          // A private sprint field needs PRIVATE_UPDATE_ISSUE as well as UPDATE_ISSUE; a public
          // one needs only UPDATE_ISSUE. For example, a user with UPDATE_ISSUE alone gets true for
          // a public field and false for a private one.
          MapSequence.fromMap(canChangeSprint).put(project, (!(isSprintPrivate) || ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.PRIVATE_UPDATE_ISSUE, project, CurrentUserResidence.getResident())) && ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.UPDATE_ISSUE, project, CurrentUserResidence.getResident()));
        }
      });

      final Entity versionPrototype = AssociationSemantics.getToOne(agile, "versionPrototype");

      // Counts issues left in place because the project check failed. A wrapper is used because
      // the anonymous job below reads the count after this loop has finished.
      final Wrappers._int skipBecauseOfPermissinsCounter = new Wrappers._int(0);

      // the first 1000 issues are moved right away, the rest in a background job
      for (Entity issue : Sequence.fromIterable(QueryOperations.take(issues, 1000))) {
        // Sets the issue's sprint field to the single version mapped for its project.
        if (MapSequence.fromMap(canChangeSprint).get(AssociationSemantics.getToOne(issue, "project"))) {
          ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(versionPrototype, "CustomFieldPrototype")).setValues(issue, Sequence.singleton(MapSequence.fromMap(projectToVersion).get(AssociationSemantics.getToOne(issue, "project"))), versionPrototype);
        } else {
          skipBecauseOfPermissinsCounter.value++;
        }
      }

      // Stores the moves made so far before the job is queued.
      DnqUtils.getCurrentTransientSession().flush();

      ((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).getOrCreateJob(new Runnable() {
        public void run() {

          // The job opens its own transaction through _Txn.run.
          _Txn.run(new _FunctionTypes._void_P0_E0() {
            public void invoke() {
              // The temporary server principal is the captured user, so the job's changes are made
              // as that user. The finally block always removes it, even when the loop throws.
              try {
                ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(user);
                // Runs the issues query again, skipping as many issues as the first pass left in
                // place; the project check still guards every move.
                for (Entity issue : Sequence.fromIterable(QueryOperations.skip(issues, skipBecauseOfPermissinsCounter.value))) {
                  try {
                    if (MapSequence.fromMap(canChangeSprint).get(AssociationSemantics.getToOne(issue, "project"))) {
                      ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(versionPrototype, "CustomFieldPrototype")).setValues(issue, Sequence.singleton(MapSequence.fromMap(projectToVersion).get(AssociationSemantics.getToOne(issue, "project"))), versionPrototype);
                    }
                  } catch (Throwable e) {
                    if (log.isErrorEnabled()) {
                      log.error("Problems moving issue to next sprint " + ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue) + " to sprint " + (String) PrimitiveAssociationSemantics.get(sprint, "versionName", String.class, null), e);
                    }
                  }
                }
              } finally {
                ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
              }
            }
          });
        }
      }, "Move issues to next sprint");
    }

    // lastActiveSprint stays null unless moving was requested, so sort order is copied only from a
    // found source sprint.
    cloneSortOrderIfPresent(lastActiveSprint, sprint, settings);


    // Returns 200 with a body holding the new sprint's context-relative URL as a string, built
    // from the sprint's own board and versionName.
    return Response.ok(UrlUtilExt.toContextPath(UrlUtil.getRestPathUri("agile").addPathElementsEncoded(((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(sprint, "agile"), "Agile")).getUniqueId(AssociationSemantics.getToOne(sprint, "agile"))).addPathElementsEncoded("sprint").addPathElementsEncoded((String) PrimitiveAssociationSemantics.get(sprint, "versionName", String.class, null)).addPathElements().addQueryParameters()).toString()).build();
  }

  @GET
  @Path(value = "/values/{issue}/{customFieldName}")
  public List<ComboOption> get_ValuesIssueCustomFieldName(@Transformer(value = "issueById") @PathParam(value = "issue") Entity issue, @PathParam(value = "customFieldName") String customFieldName) {
    IsLoggedInSecurityConstraint.check();
    IsIssueAccessibleSecurityConstraint.check(issue, Operation.READ);
    throw new UnsupportedOperationException("This method moved to /agile/issueFieldValues");
  }

  @GET
  @Path(value = "/holidaysInMonth")
  @Produces(value = "application/json")
  public List<Int> get_HolidaysInMonth(@QueryParam(value = "year") int year, @QueryParam(value = "month") int month) {
    IsLoggedInSecurityConstraint.check();
    CheckSecurityConstraint.check(((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).canViewAgile(agile), null);
    // Starts at 12:00 on the first of the month; the month is 1-based, as Joda DateTime expects.
    Long time = DateTimeOperations.convert(new DateTime(year, month, 1, 12, 0, 0));
    final List<Int> response = ListSequence.fromList(new ArrayList<Int>());
    // Steps one day at a time; each non-working day adds its day counter. For example, if the 6th
    // and 7th are not work days, the result holds 6 and 7.
    for (int day = 1; day < 32; day++) {
      if (!(((WorkTimeSettingsImpl) DnqUtils.getPersistentClassInstance((Entity) ServiceLocator.getBean("workTimeSettings"), "WorkTimeSettings")).isWorkDay(time, (Entity) ServiceLocator.getBean("workTimeSettings")))) {
        ListSequence.fromList(response).addElement(new Int(day));
      }
      time = DateTimeArithmetics.plus(time, Period.days(1));
    }
    return response;
  }

  @NotNull
  private Entity getSprint(String version) {
    Entity orCreateSprint = ((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).getOrCreateSprint(version, agile);
    if (orCreateSprint == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "jetbrains/youtrack/agile/sprint/rest/SprintSubresource", "getSprint"));
    }
    return orCreateSprint;
  }

  /**
   * Does nothing for a null previousSprint. Otherwise the source sprint copies its sort order to
   * the new sprint and is told whether unresolved issues were moved.
   */
  private static void cloneSortOrderIfPresent(Entity previousSprint, Entity sprint, SprintSettings settings) {
    if (!(EntityOperations.equals(null, previousSprint))) {
      ((SprintImpl) DnqUtils.getPersistentClassInstance(previousSprint, "Sprint")).cloneSortOrderToNewSprint(sprint, settings.getMoveUnresolvedIssuesToNewSprint(), previousSprint);
    }
  }

  /**
   * Only null and "" count as empty, so " " returns true.
   */
  public static boolean isNotEmpty(String str) {
    return str != null && str.length() > 0;
  }

  /**
   * Trims surrounding whitespace and passes null through unchanged.
   */
  public static String trimNullable(String str) {
    return str == null ? null : str.trim();
  }

  /**
   * Same behaviour as trimNullable; used for the name given to createSprint.
   */
  public static String trimText(String str) {
    return str == null ? null : str.trim();
  }

}
