/*
 * REST endpoint that finds a local user from their Ring id and returns that user as a UserBean.
 * The caller must be logged in and hold READ_USER, READ_NOT_OWN_PROFILE and READ_PROFILE. The
 * lookup follows the user link of the matching RingUserData record.
 */
package jetbrains.youtrack.ring.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.sun.jersey.spi.container.ResourceFilters;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.charisma.smartadmin.rest.RequirePermissionSecurityConstraint;
import jetbrains.charisma.smartadmin.rest.UserBean;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.ring.profile.RingUserDataImpl;

@Path("/ring/user")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@ResourceFilters({jetbrains.mps.webr.rpc.rest.runtime.TransactionalResourceFilter.class})
public class RingUserResource implements jetbrains.mps.webr.rpc.rest.runtime.Resource {

  @GET
  @Path("/{ringId}")
  public UserBean get_RingId(@PathParam("ringId") String ringId) {
    // Every login and permission check runs before the lookup below, so no user data is read for a
    // caller who fails one.
    IsLoggedInSecurityConstraint.check();
    RequirePermissionSecurityConstraint.check(Permission.READ_USER, null);
    RequirePermissionSecurityConstraint.check(Permission.READ_NOT_OWN_PROFILE, null);
    RequirePermissionSecurityConstraint.check(Permission.READ_PROFILE, null);

    // Takes the first RingUserData whose ringUserId equals ringId and follows its user link.
    Entity user = AssociationSemantics.getToOne(RingUserDataImpl.get(ringId), "user");
    // Reports a missing User for this ringId when no record or no linked user was found.
    jetbrains.charisma.smartadmin.rest.ResponseUtil.assertExist("User", user, ringId, true);
    return new UserBean(user);
  }

}
