/*
 * Base class for the "/user" REST resources. The factory uses the static test to claim URLs under
 * "/user" and then builds a subclass. Each subclass's processUrl first calls this processUrl to
 * drop the "/user" prefix and then parses its own segment. userByLogin performs the profile read
 * check that the bylogin and filters actions share.
 */
package jetbrains.charisma.restold;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.io.OutputStream;

import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistence.user.UserProfileImpl;
import jetbrains.mps.webr.runtime.rest.Resource;
import jetbrains.mps.webr.runtime.rest.RestException;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class User_Resource extends Resource {
  /**
   * Only subclasses that call mustBeLoggedIn.before() in their before() apply this constraint.
   */
  SecurityConstraint mustBeLoggedIn = SecurityConstraint.MUST_BE_LOGGED_IN;
  public User_Resource() {
    super();
  }

  @Override
  public void before() {
  }

  @Override
  public void after() {
  }

  public void doAction(OutputStream out) {
  }

  public Entity userByLogin(String login) {
    Entity resultUser = UserImpl.findUser(login);

    // The user's profile, not the user entity, is checked for READ access, so a visible login can
    // still be refused with 403.
    if (!((UserProfileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(resultUser, "profile"), "UserProfile")).isAccessible(OperationImpl.READ.get(), AssociationSemantics.getToOne(resultUser, "profile"))) {
      throw new RestException("You have no rights to read user [" + login + "].", 403);
    }

    return resultUser;
  }

  String processUrl(String path) {
    // This drops five characters, the length of "/user", so callers must pass a path that test has
    // already accepted.
    path = path.substring(5);
    return path;
  }

  public static String test(String path) {
    if (path == null) {
      return null;
    }
    if (path.startsWith("/user")) {
      path = path.substring("/user".length());
      // For "/user/" the trailing slash becomes "", so "/user" and "/user/" match alike, while
      // "/user/current" returns "/current".
      if ("/".equals(path)) {
        return path.substring(1);
      }
      return path;
    } else {
      return null;
    }
  }

  public static String calculateUrl() {
    StringBuilder sb = new StringBuilder();
    sb.append("/").append("user");
    return sb.toString();
  }
}
