/*
 * Serves a sprint's cumulative flow chart over REST inside a transactional resource filter. The
 * GET handler first requires a logged-in user who can read issues in the project linked from the
 * sprint's agile entity. It then loads the sprint's CumulativeFlow entity, resets it when refresh
 * is true, and reads its data. The data state decides the response: 204 while NEW or CALCULATING,
 * 200 with the chart bean when READY, and 500 with an ErrorBean in any other state.
 */
package jetbrains.youtrack.agile.chart.cumulativeFlow;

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

@ResourceFilters(value = {TransactionalResourceFilter.class})
public class CumulativeFlowSubresource implements Resource {
  private final Entity sprint;

  public CumulativeFlowSubresource() {
    this.sprint = null;
  }

  public CumulativeFlowSubresource(Entity sprint) {
    this.sprint = sprint;
  }

  @GET
  @Path("")
  public Response get(@QueryParam(value = "refresh") boolean refresh) {
    IsLoggedInSecurityConstraint.check();
    CanReadIssuesSecurityConstraint.check(AssociationSemantics.getToOne(AssociationSemantics.getToOne(this.sprint, "agile"), "project"));

    Entity cumulativeFlow = CumulativeFlowImpl.get(this.sprint);
    // Reset runs before getData so that the data read below reflects the reset rather than the
    // earlier state.
    if (refresh) {
      ((CumulativeFlowImpl) DnqUtils.getPersistentClassInstance(cumulativeFlow, "CumulativeFlow")).reset(cumulativeFlow);
    }

    CumulativeFlowData data = ((CumulativeFlowImpl) DnqUtils.getPersistentClassInstance(cumulativeFlow, "CumulativeFlow")).getData(cumulativeFlow);

    Response response;
    // A 204 carries no body, so nothing partial is returned while the data is new or still being
    // calculated.
    if (data._state() == Data.State.NEW || data._state() == Data.State.CALCULATING) {
      response = Response.status(Response.Status.NO_CONTENT).build();
    } else if (data._state() == Data.State.READY) {
      response = Response.ok(new CumulativeFlowBean(data.getData(), data.getColumnNames(), data.getColumnColors(), (Long) PrimitiveAssociationSemantics.get(cumulativeFlow, "lastUpdate", null))).build();
    } else { // exception
      response = Response.serverError().entity(new ErrorBean(data.getException(),  Response.Status.INTERNAL_SERVER_ERROR.getStatusCode())).build();
    }
    return response;
  }
}
