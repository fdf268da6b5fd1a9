/*
 * Serves read-only REST endpoints for a project's agile board: the settings of the board chosen
 * for the project, and a single sprint. Each handler gets entities already resolved from the path
 * ids by the named transformers. Each handler first runs the read-issues check on the project, so
 * a caller without access is refused before any lookup. The transactional resource filter wraps
 * each request, so entity reads run inside a transaction.
 */
package jetbrains.youtrack.agile.common.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.sun.jersey.spi.container.ResourceFilters;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.rpc.rest.runtime.RESTNotFoundException;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.rpc.rest.runtime.TransactionalResourceFilter;
import jetbrains.mps.webr.rpc.rest.runtime.Transformer;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.AgileImpl;

@Path("/admin/project/{project}/agile")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@ResourceFilters(value = TransactionalResourceFilter.class)
public class AdminProjectProjectAgileResource implements Resource {

  public AdminProjectProjectAgileResource() {
  }

  @GET
  @Path(value = "")
  public ProjectAgileSettings get(@Transformer(value = "projectById") @PathParam(value = "project") Entity p) {
    CanReadIssuesSecurityConstraint.check(p);
    // One board is picked from those linked to the project; a null result means none covers it,
    // and the request ends as not found.
    Entity agile = AgileImpl.getMostSuitableAgile(p);
    if (EntityOperations.equals(agile, null)) {
      throw new RESTNotFoundException("Agile is not configured for this project");
    }
    return new ProjectAgileSettings(agile);
  }

  @GET
  @Path(value = "/sprint/{sprint}")
  public Sprint get_SprintSprint(@Transformer(value = "projectById") @PathParam(value = "project") Entity p, @Transformer(value = "sprintById") @PathParam(value = "sprint") Entity s) {
    // The sprint id alone resolves a sprint from any board, so the project is checked against the
    // projects of the sprint's own board.
    CanReadIssuesSecurityConstraint.check(p);
    // A sprint of a board that does not cover the project is not found under it.
    if (!(QueryOperations.contains(((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(s, "agile"), "Agile")).getProjects(AssociationSemantics.getToOne(s, "agile")), p))) {
      // The message carries the entity id of the resolved sprint, not the raw path string.
      throw new RESTNotFoundException("There is no sprint with id " + s.getId() + " in this project");
    }
    return new Sprint(s);
  }

}
