/*
 * Exposes read-only REST endpoints for projects and for the issue-field values they share. These
 * cover single and bulk project views, filtered issue lists, and the priority, state, type and
 * resolution values. Every method first requires a logged-in user, and the issue and per-project
 * endpoints add further checks before they read any data. Project entities in paths come through
 * the projectByIdForIssues transformer, so an unknown project id is rejected before the method
 * body runs. Bulk listings go through getProjects, which picks projects by the readOnly flag and
 * the current user's permissions.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.sun.jersey.spi.container.ResourceFilters;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import jetbrains.charisma.customfields.complex.enumeration.EnumFieldsBundleImpl;
import jetbrains.charisma.customfields.complex.state.StatesBundleImpl;
import jetbrains.charisma.customfields.predefined.IssuePrioritySuppliedField;
import jetbrains.charisma.customfields.predefined.IssueStateSuppliedField;
import jetbrains.charisma.customfields.predefined.IssueTypeSuppliedField;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.rpc.rest.runtime.TransactionalResourceFilter;
import jetbrains.mps.webr.rpc.rest.runtime.Transformer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@Path("/project")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@ResourceFilters({TransactionalResourceFilter.class})
public class ProjectResource implements Resource {
  public ProjectResource() {
  }

  @GET
  @Path("/byname/{project}")
  public Project get_BynameProject(@Transformer("projectByIdForIssues") @PathParam("project") Entity project) {
    IsLoggedInSecurityConstraint.check();
    HasPermissionSecurityConstraint.check(Permission.READ_PROJECT, project);
    return new Project(project);
  }

  @GET
  @Path("/all")
  public List<Project> get_All(@QueryParam("readOnly") Boolean readOnly) {
    IsLoggedInSecurityConstraint.check();
    return ListSequence.fromListWithValues(new ArrayList<Project>(), Sequence.<Entity>fromIterable(((Iterable<Entity>) this.getProjects(readOnly))).select(new ISelector<Entity, Project>() {
      public Project select(Entity it) {
        return new Project(it);
      }
    }));
  }

  @GET
  @Path("/allShort")
  public List<ProjectShort> get_AllShort(@QueryParam("readOnly") Boolean readOnly) {
    IsLoggedInSecurityConstraint.check();
    return ListSequence.fromListWithValues(new ArrayList<ProjectShort>(), Sequence.<Entity>fromIterable(((Iterable<Entity>) this.getProjects(readOnly))).select(new ISelector<Entity, ProjectShort>() {
      public ProjectShort select(Entity it) {
        return new ProjectShort(it);
      }
    }));
  }

  @GET
  @Path("/issues/{project}")
  public IssueOldList get_IssuesProject(@Transformer("projectByIdForIssues") @PathParam("project") Entity project, @QueryParam("filter") String filter, @QueryParam("after") Integer after, @QueryParam("max") Integer max, @QueryParam("updatedAfter") Long updatedAfterInLong) {
    IsLoggedInSecurityConstraint.check();
    IsNotGuestSecurityConstraint.check();
    HasPermissionSecurityConstraint.check(Permission.READ_ISSUE, project);
    final Iterable<Entity> result = RestUtil.getFilteredIssues(project, filter, after, max, updatedAfterInLong);
    return new IssueOldList(result);
  }

  @GET
  @Path("/issues")
  public IssueOldList get_Issues(@QueryParam("filter") String filter, @QueryParam("after") Integer after, @QueryParam("max") Integer max, @QueryParam("updatedAfter") Long updatedAfterInLong) {
    IsLoggedInSecurityConstraint.check();
    IsNotGuestSecurityConstraint.check();
    // Passes null for the project, so no single project is given and no project permission is
    // checked here.
    final Iterable<Entity> result = RestUtil.getFilteredIssues(null, filter, after, max, updatedAfterInLong);
    return new IssueOldList(result);
  }

  @GET
  @Path("/priorities")
  public List<Priority> get_Priorities() {
    IsLoggedInSecurityConstraint.check();
    // Reads the priority bundle from the issuePriority bean and lets EnumFieldsBundle sort it.
    // Each priority is sent as its name and ordinal. The ordinal must be set, because it is
    // unboxed.
    return ListSequence.fromListWithValues(new ArrayList<Priority>(), Sequence.<Entity>fromIterable(((Iterable<Entity>) ((EnumFieldsBundleImpl) DnqUtils.<EnumFieldsBundleImpl>getPersistentClassInstance(((IssuePrioritySuppliedField) ServiceLocator.getBean("issuePriority")).getFieldBundle(), "EnumFieldsBundle")).getSorted(((IssuePrioritySuppliedField) ServiceLocator.getBean("issuePriority")).getFieldBundle()))).select(new ISelector<Entity, Priority>() {
      public Priority select(Entity it) {
        return new Priority(PrimitiveAssociationSemantics.get(it, "name", String.class, null), PrimitiveAssociationSemantics.get(it, "ordinal", Integer.class, null).intValue());
      }
    }));
  }

  @GET
  @Path("/states")
  public List<State> get_States() {
    IsLoggedInSecurityConstraint.check();
    // Reads the issueState bundle, sorted by StatesBundle. Each state is sent as its name and
    // isResolved flag. The flag is unboxed, so every state must carry it.
    return ListSequence.fromListWithValues(new ArrayList<State>(), Sequence.<Entity>fromIterable(((Iterable<Entity>) ((StatesBundleImpl) DnqUtils.<StatesBundleImpl>getPersistentClassInstance(((IssueStateSuppliedField) ServiceLocator.getBean("issueState")).getFieldBundle(), "StatesBundle")).getSorted(((IssueStateSuppliedField) ServiceLocator.getBean("issueState")).getFieldBundle()))).select(new ISelector<Entity, State>() {
      public State select(Entity it) {
        return new State(PrimitiveAssociationSemantics.get(it, "name", String.class, null), PrimitiveAssociationSemantics.get(it, "isResolved", Boolean.class, null).booleanValue());
      }
    }));
  }

  @GET
  @Path("/types")
  public List<Type> get_Types() {
    IsLoggedInSecurityConstraint.check();
    // Types come straight from the bundle's children association, with no sorting step, unlike
    // priorities and states.
    return ListSequence.fromListWithValues(new ArrayList<Type>(), Sequence.<Entity>fromIterable(((Iterable<Entity>) AssociationSemantics.getToMany(((IssueTypeSuppliedField) ServiceLocator.getBean("issueType")).getFieldBundle(), "children"))).select(new ISelector<Entity, Type>() {
      public Type select(Entity it) {
        return new Type(PrimitiveAssociationSemantics.get(it, "name", String.class, null));
      }
    }));
  }

  @GET
  @Path("/resolutions")
  public List<Resolution> get_Resolutions() {
    IsLoggedInSecurityConstraint.check();
    // Uses the same issueState bundle as get_States but keeps only the resolved states. Each one
    // is wrapped whole as a Resolution.
    return ListSequence.fromListWithValues(new ArrayList<Resolution>(), Sequence.<Entity>fromIterable(((Iterable<Entity>) ((StatesBundleImpl) DnqUtils.<StatesBundleImpl>getPersistentClassInstance(((IssueStateSuppliedField) ServiceLocator.getBean("issueState")).getFieldBundle(), "StatesBundle")).getResolved(((IssueStateSuppliedField) ServiceLocator.getBean("issueState")).getFieldBundle()))).select(new ISelector<Entity, Resolution>() {
      public Resolution select(Entity it) {
        return new Resolution(it);
      }
    }));
  }

  // Picks projects by readOnly. Null gives the projects where the user may create issues, true
  // gives those where the user may read issues, and false gives the union of both. For example, a
  // user who can read issues in A and B but create them only in B gets [B] for null and A and B
  // for both true and false.
  Iterable<Entity> getProjects(Boolean readOnly) {
    Iterable<Entity> projects = null;
    if (readOnly == null) {
      projects = ((UserImpl) DnqUtils.<UserImpl>getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getProjects(Permission.CREATE_ISSUE, CurrentUserResidence.getResident());
    } else if (readOnly) {
      projects = ((UserImpl) DnqUtils.<UserImpl>getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getProjects(Permission.READ_ISSUE, CurrentUserResidence.getResident());
    } else {
      projects = QueryOperations.union(((UserImpl) DnqUtils.<UserImpl>getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getProjects(Permission.CREATE_ISSUE, CurrentUserResidence.getResident()), ((UserImpl) DnqUtils.<UserImpl>getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getProjects(Permission.READ_ISSUE, CurrentUserResidence.getResident()));
    }
    return projects;
  }
}
