/*
 * Answers an admin-only GET for one project's builds, returning them as ProjectBuild items ordered
 * by each build's assembleDate. The caller's root check runs first, then the work runs inside a
 * transient store session, which is either newly opened here or joined if one is already active.
 * The builds come from IssueBuildService, are sorted, and are then wrapped one by one into the
 * returned list.
 */
package jetbrains.charisma.smartadmin.rest;

import jetbrains.exodus.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import jetbrains.charisma.rest.MustBeRootSecurityConstraint;
import jetbrains.charisma.service.IssueBuildService;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.rpc.rest.runtime.Transformer;
import jetbrains.teamsys.dnq.runtime.queries.SortOperations;
import jetbrains.exodus.query.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Admin view of a project's builds. The project path value is resolved by the projectById
 * transformer, and an unresolved project gives not-found.
 */
@Path("/admin/project/{project}/build")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
public class AdminProjectProjectBuildResource implements Resource {
  @GET
  @javax.ws.rs.Path("")
  public List<ProjectBuild> get(@Transformer(value = "projectById") @PathParam("project") jetbrains.exodus.entitystore.Entity project) {
    // Runs before any session is touched, so a failed check leaves no session to abort or commit.
    MustBeRootSecurityConstraint.check();
    // only the call that opened the session commits or aborts it
    boolean ownsSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("get_0");
    try {
      // Sits inside the try so that a missing project goes through the catch block and aborts an
      // owned session instead of committing it.
      ResponseUtil.assertExist(RestEntities.PROJECT, project, null, true);
      // Sorting is limited to the project's builds (its fix-build bundle), not all Build entities.
      // The sort key is assembleDate read as a Long.
      return ListSequence.fromListWithValues(new ArrayList<ProjectBuild>(), Sequence.fromIterable(SortOperations.sort("Build", "assembleDate", IssueBuildService.getProjectBuilds(project), SortOperations.toComparator(new ISelector<jetbrains.exodus.entitystore.Entity, Comparable>() {
          public Comparable select(jetbrains.exodus.entitystore.Entity it) {
            return (Long) PrimitiveAssociationSemantics.get(it, "assembleDate", null);
          }
        }), true)).select(new ISelector<jetbrains.exodus.entitystore.Entity, ProjectBuild>() {
        public ProjectBuild select(jetbrains.exodus.entitystore.Entity it) {
          // Each sorted entity is wrapped here, and the wrappers are gathered into a new ArrayList
          // while the session is still open.
          return new ProjectBuild(it);
        }
      }));
    } catch (Throwable ex) {
      // A joined session is left to the outer caller that opened it, so the error only propagates
      // from here.
      if (ownsSession) {
        TransientStoreUtil.abort(ex, session);
      }
      // Unchecked exceptions pass through unchanged; checked ones are wrapped because the method
      // declares none.
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (ownsSession) {
        // Commits the owned session once the try block has finished building the result.
        TransientStoreUtil.commit(session);
      }
    }
  }
}
