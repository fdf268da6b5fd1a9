/*
 * Internal endpoints for logout and for the current user's profile settings. Logout delegates to
 * the "authenticationManager" bean with no security check. The other endpoints need a logged-in
 * user, and the writing ones also need permission to update the current user's profile. The new-UI
 * switch only affects the "issues" part, compared without case. Any other profile flag is matched
 * by field name against the checkboxes of the "profileCheckboxes" bean.
 */
package jetbrains.charisma.restInternal;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.sun.jersey.spi.container.ResourceFilters;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import jetbrains.charisma.authentication.IAuthenticationManager;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.rest.CanUpdateProfileSecurityConstraint;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.charisma.user.profile.ProfileCheckBox;
import jetbrains.charisma.user.profile.ProfileCheckBoxes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.runtime.TransactionalResourceFilter;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@Path("/userInternal")
@Produces({MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8"})
@ResourceFilters(TransactionalResourceFilter.class)
public class UserInternalResource implements Resource {
  public UserInternalResource() {
  }

  @POST
  @Path("/logout")
  public Response post_Logout(@QueryParam("location") String location) {
    ((IAuthenticationManager) ServiceLocator.getBean("authenticationManager")).logout(location, null);
    // Logout answers 204 with a text/plain content type built by appending a charset to the media
    // type's string form.
    return Response.noContent().type(MediaType.TEXT_PLAIN_TYPE + ";charset=UTF-8").build();
  }

  @GET
  @Path("/profile/useNew/{part}")
  public boolean get_ProfileUseNewPart(@PathParam("part") String part) {
    IsLoggedInSecurityConstraint.check();

    // Only "issues", in any case, reads the stored useNewUi flag; every other part returns false
    // without touching the profile.
    if (part.equalsIgnoreCase("issues") == true) {
      return (Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(CurrentUserResidence.getResident(), "profile"), "useNewUi", Boolean.class, null);
    }

    return false;
  }

  @PUT
  @Path("/profile/useNew/{part}")
  public Response put_ProfileUseNewPart(@PathParam("part") String part) {
    IsLoggedInSecurityConstraint.check();
    CanUpdateProfileSecurityConstraint.check(CurrentUserResidence.getResident());

    if (part.equalsIgnoreCase("issues") == true) {
      // useNewUi is switched on only for "issues", but the step below runs for any part.
      PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne(CurrentUserResidence.getResident(), "profile"), "useNewUi", true, Boolean.class);
    }

    // The switcher is marked as seen for every part value, not only "issues", and the flag is only
    // written when it is currently false.
    if ((Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(CurrentUserResidence.getResident(), "profile"), "newUIswitcherSeen", Boolean.class, null) == false) {
      PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne(CurrentUserResidence.getResident(), "profile"), "newUIswitcherSeen", true, Boolean.class);
    }

    return Response.ok().build();
  }

  @PUT
  @Path("/profile/useOld/{part}")
  public Response put_ProfileUseOldPart(@PathParam("part") String part) {
    IsLoggedInSecurityConstraint.check();
    CanUpdateProfileSecurityConstraint.check(CurrentUserResidence.getResident());

    if (part.equalsIgnoreCase("issues") == true) {
      // Switching back clears useNewUi only and leaves newUIswitcherSeen as it is.
      PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne(CurrentUserResidence.getResident(), "profile"), "useNewUi", false, Boolean.class);
    }

    return Response.ok().build();
  }

  @PUT
  @Path("/profile/{flag}")
  public Response put_ProfileFlag(@PathParam("flag") final String flag, @QueryParam("value") boolean value) {
    IsLoggedInSecurityConstraint.check();
    CanUpdateProfileSecurityConstraint.check(CurrentUserResidence.getResident());

    // The flag name is matched without case against each checkbox field name; the first match
    // wins.
    ProfileCheckBox checkBox = Sequence.fromIterable(((ProfileCheckBoxes) ServiceLocator.getBean("profileCheckboxes")).getCheckBoxes()).findFirst(new IWhereFilter<ProfileCheckBox>() {
      public boolean accept(ProfileCheckBox it) {
        return it.getFieldName().equalsIgnoreCase(flag);
      }
    });

    // An unknown flag returns 404 and changes nothing.
    if (checkBox == null) {
      return Response.status(Response.Status.NOT_FOUND).build();
    }

    // A missing value query parameter binds to false, because it is a primitive boolean under
    // JAX-RS.
    checkBox.set(CurrentUserResidence.getResident(), value);

    // The current transient session is flushed here, after the checkbox write; the other setters
    // in this resource do not call flush.
    DnqUtils.getCurrentTransientSession().flush();

    return Response.ok().build();
  }
}
