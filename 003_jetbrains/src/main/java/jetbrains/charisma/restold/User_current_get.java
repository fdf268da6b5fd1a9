/*
 * Returns the session's current user as XML. It takes no path parameter and adds no login
 * constraint of its own.
 */
package jetbrains.charisma.restold;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.mps.webr.runtime.rest.OutputType;

public class User_current_get extends User_Resource {
  public User_current_get() {
    super();
  }

  String processUrl(String path) {
    path = super.processUrl(path);
    if (path.startsWith("/current")) {
      path = path.substring("/current".length());
      // This is whatever follows "/current", which is empty for an exact match.
      return path;
    } else {
      return null;
    }
  }

  @Override
  public void before() {
    // Unlike bylogin and filters, it does not call mustBeLoggedIn, so only the base before() runs.
    super.before();
  }

  public user process() {
    return new user(CurrentUserResidence.getResident());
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

    if (path.startsWith("/current")) {
      path = path.substring("/current".length());
      // "/current" gives "", a match, but "/currentx" gives "x", which the factory rejects.
      return path;
    } else {
      return null;
    }
  }

  /**
   * The action adds nothing to the base path, so this is always "".
   */
  public static String calculateUrl() {
    StringBuilder sb = new StringBuilder();
    return sb.toString();
  }
}
