/*
 * Serves a single user looked up by login and writes it as XML. The login is taken from the path
 * while the factory resolves the URL, so the READ check in userByLogin runs at that point. The
 * logged-in constraint is checked later, in before(). process wraps the found entity in a user
 * view, and doAction streams that view with status 200.
 */
package jetbrains.charisma.restold;

import jetbrains.exodus.entitystore.Entity;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import jetbrains.mps.webr.runtime.rest.OutputType;

public class User_bylogin_get extends User_Resource {
  /**
   * Set only by processUrl; process and doAction depend on it being called first.
   */
  protected Entity remoteUser;

  public User_bylogin_get() {
    super();
  }

  String processUrl(String path) {
    path = super.processUrl(path);
    // For "/user/bylogin/jdoe", super leaves "/bylogin/jdoe". Stripping "/bylogin" and the slash
    // leaves "jdoe", which has no further '/', so res is "jdoe" and path becomes null.
    if (path.startsWith("/bylogin")) {
      path = path.substring("/bylogin".length());
      path = path.substring(1);
      {
        final int index = path.indexOf('/');
        String res;
        if (index >= 0) {
          res = path.substring(0, index);
          path = path.substring(index);
        } else {
          res = path;
          path = null;
        }
        remoteUser = userByLogin(res);
      }
      return path;
    } else {
      return null;
    }
  }

  @Override
  public void before() {
    mustBeLoggedIn.before();
    super.before();
  }

  public user process() {
    return new user(remoteUser);
  }

  public void doAction(HttpServletResponse response, OutputType outputType) throws IOException {
    user result = process();
    response.setContentType(outputType.contentType);
    response.setStatus(HttpServletResponse.SC_OK);
    user_Transform.toXml(result, response.getOutputStream());
  }

  public static String test(String path) {
    if (path == null) {
      return null;
    }

    if (path.startsWith("/bylogin")) {
      path = path.substring("/bylogin".length());
      // The slash is required, so "/bylogin" alone, or "/byloginX", does not match. For
      // "/bylogin/jdoe" the login is consumed and "" is returned.
      if (path.length() > 0 && path.charAt(0) == '/') {
        path = path.substring(1);
        int index = path.indexOf('/');
        if (index >= 0) {
          path = path.substring(index);
        } else {
          path = "";
        }
        return path;
      } else {
        return null;
      }
    } else {
      return null;
    }
  }

  /**
   * This yields only "/jdoe", without the "/bylogin" segment that the client builder adds.
   */
  public static String calculateUrl(String remoteUser) {
    StringBuilder sb = new StringBuilder();
    sb.append("/" + remoteUser);
    return sb.toString();
  }
}
