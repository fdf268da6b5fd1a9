/*
 * Serves read-only REST endpoints under /project as XML or JSON: single projects, the projects the
 * user may create issues in, issue searches, and lists of priorities, states, types and
 * resolutions. Each endpoint first checks that a user is logged in, and some also check read
 * rights on the project. Apart from the single-project endpoint, which relies on the Project
 * constructor's own session, each wraps its work in a transient session that it opens and commits
 * only if the thread has none. Both issue endpoints share getIssues, which parses a filter,
 * applies permissions, sorts and pages the results.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.IssuePriorityImpl;
import jetbrains.charisma.persistent.IssueStateImpl;
import jetbrains.charisma.persistent.PermissionImpl;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.parser.searchRequest.IssueSearchRequest;
import jetbrains.charisma.smartui.parser.searchRequest.ParseResult;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.persistent.PropertyImpl;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.runtime.RestResource;
import jetbrains.mps.webr.rpc.rest.runtime.Transformer;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@Path("/project")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
public class ProjectResource implements RestResource {

  @GET
  @Path("/byname/{project}")
  public Project get_BynameProject(@Transformer("projectById") @PathParam("project") Entity project) {
    // Login is checked before project read rights, so a user who is not logged in fails on that
    // first check.
    MustBeLoggedInSecurityConstraint.check();
    CanReadProjectSecurityConstraint.check(project);
    return new Project(project);
  }

  @GET
  @Path("/all")
  public List<Project> get_All() {
    MustBeLoggedInSecurityConstraint.check();
    boolean __dnq_started_session = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("get_All_0");
    try {
      // Only projects where the current user has CREATE_ISSUE are listed; each Project is built
      // inside this session, so its constructor does not open another.
      return ListSequence.fromListWithValues(new ArrayList<Project>(), Sequence.fromIterable(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getProjects(PermissionImpl.CREATE_ISSUE, CurrentUserResidence.getResident())).select(new ISelector<Entity, Project>() {
        public Project select(Entity it) {
          return new Project(it);
        }
      }));
    } catch (Throwable t) {
      if (__dnq_started_session) {
        TransientStoreUtil.abort(t, session);
      }
      if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      }
      throw new RuntimeException(t);
    } finally {
      if (__dnq_started_session) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  @GET
  @Path("/issues/{project}")
  public IssueOldList get_IssuesProject(@Transformer("projectByIdForIssues") @PathParam("project") Entity project, @QueryParam("filter") String filter, @QueryParam("after") Integer after, @QueryParam("max") Integer max, @QueryParam("updatedAfter") Long updatedAfter) {
    MustBeLoggedInSecurityConstraint.check();
    CanReadProjectIssueSecurityConstraint.check(project);
    boolean __dnq_started_session = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("get_IssuesProject_0");
    try {
      return getIssues(project, filter, after, max, updatedAfter);
    } catch (Throwable t) {
      if (__dnq_started_session) {
        TransientStoreUtil.abort(t, session);
      }
      if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      }
      throw new RuntimeException(t);
    } finally {
      if (__dnq_started_session) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  @GET
  @Path("/issues")
  public IssueOldList get_Issues(@QueryParam("filter") String filter, @QueryParam("after") Integer after, @QueryParam("max") Integer max, @QueryParam("updatedAfter") Long updatedAfter) {
    MustBeLoggedInSecurityConstraint.check();
    boolean __dnq_started_session = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("get_Issues_0");
    try {
      // A null project leaves the search Context with no project set, so the filter alone picks
      // the issues.
      return getIssues(null, filter, after, max, updatedAfter);
    } catch (Throwable t) {
      if (__dnq_started_session) {
        TransientStoreUtil.abort(t, session);
      }
      if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      }
      throw new RuntimeException(t);
    } finally {
      if (__dnq_started_session) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  @GET
  @Path("/priorities")
  public List<Priority> get_Priorities() {
    MustBeLoggedInSecurityConstraint.check();
    boolean __dnq_started_session = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("get_Priorities_0");
    try {
      // Order comes from getSortedPriorities; a priority with no stored number is given -1 and one
      // with no name "<no priority>".
      return ListSequence.fromListWithValues(new ArrayList<Priority>(), Sequence.fromIterable(IssuePriorityImpl.getSortedPriorities()).select(new ISelector<Entity, Priority>() {
        public Priority select(Entity it) {
          return new Priority((String) PrimitiveAssociationSemantics.get(it, "name", String.class, "<no priority>"), ((Integer) PrimitiveAssociationSemantics.get(it, "priority", Integer.class, Integer.valueOf(-1))).intValue());
        }
      }));
    } catch (Throwable t) {
      if (__dnq_started_session) {
        TransientStoreUtil.abort(t, session);
      }
      if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      }
      throw new RuntimeException(t);
    } finally {
      if (__dnq_started_session) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  @GET
  @Path("/states")
  public List<State> get_States() {
    MustBeLoggedInSecurityConstraint.check();
    boolean __dnq_started_session = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("get_States_0");
    try {
      // Lists every IssueState entity with a flag taken from IssueStateImpl.isResolved, so clients
      // can tell open states from resolved ones.
      return ListSequence.fromListWithValues(new ArrayList<State>(), Sequence.fromIterable(new TreeKeepingEntityIterable(null, "IssueState", new QueryTree.GetAll())).select(new ISelector<Entity, State>() {
        public State select(Entity it) {
          return new State((String) PrimitiveAssociationSemantics.get(it, "name", String.class, null), ((IssueStateImpl) DnqUtils.getPersistentClassInstance(it, "IssueState")).isResolved(it));
        }
      }));
    } catch (Throwable t) {
      if (__dnq_started_session) {
        TransientStoreUtil.abort(t, session);
      }
      if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      }
      throw new RuntimeException(t);
    } finally {
      if (__dnq_started_session) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  @GET
  @Path("/types")
  public List<Type> get_Types() {
    MustBeLoggedInSecurityConstraint.check();
    boolean __dnq_started_session = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("get_Types_0");
    try {
      // Lists the name of every IssueType entity; a missing name gives null.
      return ListSequence.fromListWithValues(new ArrayList<Type>(), Sequence.fromIterable(new TreeKeepingEntityIterable(null, "IssueType", new QueryTree.GetAll())).select(new ISelector<Entity, Type>() {
        public Type select(Entity it) {
          return new Type((String) PrimitiveAssociationSemantics.get(it, "name", String.class, null));
        }
      }));
    } catch (Throwable t) {
      if (__dnq_started_session) {
        TransientStoreUtil.abort(t, session);
      }
      if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      }
      throw new RuntimeException(t);
    } finally {
      if (__dnq_started_session) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  @GET
  @Path("/resolutions")
  public List<Resolution> get_Resolutions() {
    MustBeLoggedInSecurityConstraint.check();
    boolean __dnq_started_session = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("get_Resolutions_0");
    try {
      // Resolutions are the states returned by IssueStateImpl.getResolved, sent by name only.
      return ListSequence.fromListWithValues(new ArrayList<Resolution>(), Sequence.fromIterable(IssueStateImpl.getResolved()).select(new ISelector<Entity, Resolution>() {
        public Resolution select(Entity it) {
          return new Resolution((String) PrimitiveAssociationSemantics.get(it, "name", String.class, null));
        }
      }));
    } catch (Throwable t) {
      if (__dnq_started_session) {
        TransientStoreUtil.abort(t, session);
      }
      if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      }
      throw new RuntimeException(t);
    } finally {
      if (__dnq_started_session) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  // The order of steps matters: filtering, then permissions, then sorting, then skip and take, so
  // paging counts only the issues the user may see and follows the requested sort.
  private IssueOldList getIssues(Entity project, String filter, Integer after, Integer max, Long updatedAfter) {
    // A missing filter is parsed as the empty query.
    if (filter == null) {
      filter = "";
    }
    Context context = new Context();
    context.setProject(project);
    ParseResult result = IssueSearchRequest.getInstance().parse(filter, context);
    Iterable<Entity> issues = IssueSearchRequest.getInstance().getIssues(result, context, CurrentUserResidence.getResident(), false, false);
    if (updatedAfter != null) {
      // The range starts at nextGreater(updatedAfter), so updatedAfter=1000 keeps only issues
      // whose "updated" is above 1000, not equal to it.
      issues = new TreeKeepingEntityIterable(issues, "Issue", new QueryTree.PropertyRange("updated", PrimitiveAssociationSemantics.nextGreater(updatedAfter, Long.class), PrimitiveAssociationSemantics.positiveInfinity(Long.class)));
    }
    issues = ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).applyPermissions(issues, CurrentUserResidence.getResident());
    // Without an explicit sort in the filter, the order from the search is kept.
    if (result.hasExplicitSort()) {
      Iterable<Tuples._2<BaseField, Boolean>> sortProps = result.getSortProperties();
      issues = PropertyImpl.sortDirected(issues, sortProps);
    }
    // after=0 or a negative value skips nothing; after=20 drops the first 20 issues.
    if (after != null && after.intValue() > -1) {
      issues = QueryOperations.skip(issues, after);
    }
    // max is clamped to 1..100, with 10 as the default: null gives 10, 0 gives 1, 500 gives 100
    // and 25 stays 25.
    max = (max == null ? 10 : Math.min(100, Math.max(1, max.intValue())));
    issues = QueryOperations.take(issues, max);
    return new IssueOldList(ListSequence.fromListWithValues(new ArrayList<IssueOld>(), Sequence.fromIterable(issues).select(new ISelector<Entity, IssueOld>() {
      public IssueOld select(Entity it) {
        return new IssueOld(it);
      }
    })));
  }
}
