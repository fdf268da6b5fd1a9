/*
 * Serves user data under "/user" as XML or JSON, with TransactionalResourceFilter applied to every
 * method. Path parameters named user reach the methods as entities already resolved by the
 * "userByLogin" transformer. Each method that takes such a parameter first runs the logged-in
 * check and then the profile-read check before building a reply. Profiles are returned as User
 * objects and saved filters as Query lists. POST "/login" checks credentials through the
 * authenticationManager bean and then signs the user in through the securityNavigator bean.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.sun.jersey.spi.container.ResourceFilters;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import jetbrains.charisma.authentication.IAuthenticationManager;
import jetbrains.charisma.authentication.LoginContext;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.smartadmin.rest.ResponseUtil;
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.runtime.ForbiddenException;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.rpc.rest.runtime.TransactionalResourceFilter;
import jetbrains.mps.webr.rpc.rest.runtime.Transformer;
import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

@Path("/user")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@ResourceFilters(value = TransactionalResourceFilter.class)
public class UserResource implements Resource {

  public UserResource() {
  }

  @GET
  @Path("/current")
  public User get_Current() {

    // No security check runs here; the reply describes whoever CurrentUserResidence.getResident
    // returns.
    return new User(CurrentUserResidence.getResident());
  }

  @GET
  @Path("/{user}")
  public User get_User(@Transformer("userByLogin") @PathParam("user") Entity user) {
    // The login check runs before the permission check on the requested user's profile.
    IsLoggedInSecurityConstraint.check();
    CanReadProfileSecurityConstraint.check(user);

    return new User(user);
  }

  @GET
  @Path("/{user}/filter")
  public List<Query> get_UserFilter(@Transformer("userByLogin") @PathParam("user") Entity user) {
    IsLoggedInSecurityConstraint.check();
    CanReadProfileSecurityConstraint.check(user);

    // Each saved query of the user becomes a Query, and the results are copied into a new list in
    // the order that SavedQueryImpl.getSavedQueries returns them.
    return ListSequence.fromListWithValues(new ArrayList<Query>(), Sequence.fromIterable(SavedQueryImpl.getSavedQueries(user)).<Query>select(new ISelector<Entity, Query>() {
      public Query select(Entity it) {
        return new Query(it);
      }
    }));
  }

  @POST
  @Path("/login")
  public String post_Login(@QueryParam("login") String login, @QueryParam("password") String password) {
    // Both parameters are checked for presence before any authentication attempt.
    ResponseUtil.isRequired("login", login);
    ResponseUtil.isRequired("password", password);

    // Authorization yields the matching user entity; null means the login and password were
    // rejected.
    Entity user = ((IAuthenticationManager) ServiceLocator.getBean("authenticationManager")).authorize(new LoginContext(login, password));
    // Any failed attempt gets the same ForbiddenException message, which does not say whether the
    // login or the password was wrong.
    if (login == null || EntityOperations.equals(user, null)) {
      throw new ForbiddenException("Incorrect login or password.");
    }
    ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).login(user, true);
    // The reply is a fixed XML string, returned as text no matter which media type was negotiated.
    return "<login>ok</login>";
  }

  @GET
  @Path("/bylogin/{user}")
  public User get_ByloginUser(@Transformer("userByLogin") @PathParam("user") Entity user) {
    // Same checks and reply as "/{user}", reached through the "/bylogin" prefix.
    IsLoggedInSecurityConstraint.check();
    CanReadProfileSecurityConstraint.check(user);

    return new User(user);
  }

  @GET
  @Path("/filters/{user}")
  public List<Query> get_FiltersUser(@Transformer("userByLogin") @PathParam("user") Entity user) {
    // Same checks as the other user endpoints; the reply matches "/{user}/filter".
    IsLoggedInSecurityConstraint.check();
    CanReadProfileSecurityConstraint.check(user);

    // Builds the saved-query list in the same way as "/{user}/filter".
    return ListSequence.fromListWithValues(new ArrayList<Query>(), Sequence.fromIterable(SavedQueryImpl.getSavedQueries(user)).<Query>select(new ISelector<Entity, Query>() {
      public Query select(Entity it) {
        return new Query(it);
      }
    }));
  }
}
