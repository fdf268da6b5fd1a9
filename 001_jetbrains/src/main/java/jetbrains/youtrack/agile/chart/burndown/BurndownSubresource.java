/*
 * REST subresource that serves one sprint's burndown chart inside a transactional filter. A GET
 * first checks that the caller is logged in and may read issues in the project of the sprint's
 * board. It then finds or creates the burndown, optionally clears it, and answers by calculation
 * state. While the data is new or calculating it returns 204. When ready it returns 200 with a
 * BurndownBean. In any other state it returns 500 with an ErrorBean wrapping the calculation's
 * exception.
 */
package jetbrains.youtrack.agile.chart.burndown;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.sun.jersey.spi.container.ResourceFilters;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.rpc.rest.runtime.ErrorBean;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.rpc.rest.runtime.TransactionalResourceFilter;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.Data;
import jetbrains.youtrack.agile.common.rest.CanReadIssuesSecurityConstraint;

@ResourceFilters(value = TransactionalResourceFilter.class)
public class BurndownSubresource implements Resource {
  private final Entity sprint;

  public BurndownSubresource() {
    this.sprint = null;
  }

  public BurndownSubresource(Entity sprint) {
    this.sprint = sprint;
  }


  @GET
  @Path("")
  public Response get(@QueryParam("refresh") boolean refresh) {
    IsLoggedInSecurityConstraint.check();
    // Resolves the project through sprint, then agile, then project, so the sprint must be set;
    // the empty constructor leaves it null.
    CanReadIssuesSecurityConstraint.check(AssociationSemantics.getToOne(AssociationSemantics.getToOne(sprint, "agile"), "project"));

    Response response;
    Entity burndown = BurndownImpl.get(sprint);
    // With refresh=true the stored data is cleared first, so getData below starts a new
    // calculation instead of returning the stored result.
    if (refresh) {
      ((BurndownImpl) DnqUtils.getPersistentClassInstance(burndown, "Burndown")).reset(burndown);
    }

    BurndownData data = ((BurndownImpl) DnqUtils.getPersistentClassInstance(burndown, "Burndown")).getData(burndown);

    if (data._state() == Data.State.NEW || data._state() == Data.State.CALCULATING) {
      response = Response.status(Response.Status.NO_CONTENT).build();
    } else if (data._state() == Data.State.READY) {
      // lastUpdate is read back from the entity, and the y-axis type comes from the sprint's agile
      // board.
      response = Response.ok(new BurndownBean(data.getData(), ((Long) PrimitiveAssociationSemantics.get(burndown, "lastUpdate", null)), BurndownImpl.getEstimationFieldTypeBean(AssociationSemantics.getToOne(sprint, "agile")))).build();
    } else {
      response = Response.serverError().entity(new ErrorBean(data.getException(), Response.Status.INTERNAL_SERVER_ERROR.getStatusCode())).build();
    }

    return response;
  }

}
