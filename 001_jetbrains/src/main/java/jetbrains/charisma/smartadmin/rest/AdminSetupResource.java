package jetbrains.charisma.smartadmin.rest;

import com.sun.jersey.spi.container.ResourceFilters;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.rpc.rest.runtime.TransactionalResourceFilter;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

/**
 * Runs in the request's transaction (the security check reads the signed-in user from it), as the
 * other setup resources do; the parsing and initialization steps join it.
 */
@Path("/admin/setup")
@Produces({MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8"})
@ResourceFilters(TransactionalResourceFilter.class)
public class AdminSetupResource implements Resource {
  @POST
  @Path("")
  public Response post(@QueryParam("secretKey") String secretKey, @Context UriInfo uriInfo) {
    // Passes for a root user or a matching secretKey.
    CompositeMustBeRootOrSecretKeySecurityConstraint.check(secretKey);
    // Every query parameter becomes one configuration entry, with a single value per name.
    ConfigurationUtil.parseConfiguration(RestEntities.getSingleValuedMap(uriInfo.getQueryParameters()), true);
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ConfigurationUtil.initConfiguration();
      }
    });
    return Response.ok().build();
  }
}
