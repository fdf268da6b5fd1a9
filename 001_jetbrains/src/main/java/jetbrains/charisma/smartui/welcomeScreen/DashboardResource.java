/*
 * Stores and returns per-user dashboard data over REST at /dashboard/{key}: GET returns the stored
 * string for a key, and POST replaces it with the request body. Values are kept as blobs on the
 * current user's profile under "dashboard_" plus the key, so key "main" maps to "dashboard_main".
 * Each method runs the logged-in check before it touches the profile.
 */
package jetbrains.charisma.smartui.welcomeScreen;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.sun.jersey.spi.container.ResourceFilters;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.mps.webr.rpc.rest.runtime.TransactionalResourceFilter;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Jersey's ResourceFilters annotation attaches TransactionalResourceFilter to the methods of this
 * resource.
 */
@Path("/dashboard")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@ResourceFilters({TransactionalResourceFilter.class})

public class DashboardResource implements Resource {
  public DashboardResource() {
  }

  @GET
  @Path("/{key}")
  @Produces("application/json")
  public String get_Key(@PathParam("key") String key) {
    IsLoggedInSecurityConstraint.check();
    return PrimitiveAssociationSemantics.getBlobAsString(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getUserProfile(CurrentUserResidence.getResident()), "dashboard_" + (key));
  }

  @POST
  @Path("/{key}")
  public void post_Key(@PathParam("key") String key, String value) {
    IsLoggedInSecurityConstraint.check();
    PrimitiveAssociationSemantics.setBlob(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getUserProfile(CurrentUserResidence.getResident()), "dashboard_" + (key), value);
  }
}
