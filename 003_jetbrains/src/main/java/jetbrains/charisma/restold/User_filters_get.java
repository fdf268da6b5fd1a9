/*
 * Lists the saved queries of the user named in the path and writes them as XML. Like bylogin,
 * processUrl parses the login and resolves it through userByLogin with its READ check. before()
 * then requires a logged-in caller. process turns each saved-query entity into a query view, and
 * doAction streams the list with status 200.
 */
package jetbrains.charisma.restold;

import jetbrains.exodus.entitystore.Entity;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.rest.OutputType;

public class User_filters_get extends User_Resource {
  /**
   * Filled in by processUrl from the login in the path, for example "jdoe" in
   * "/user/filters/jdoe".
   */
  protected Entity user;

  public User_filters_get() {
    super();
  }

  String processUrl(String path) {
    path = super.processUrl(path);
    if (path.startsWith("/filters")) {
      path = path.substring("/filters".length());
      // This drops the slash after "/filters". The factory's test has already required that slash,
      // so this never removes a login character.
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
        // A missing user or a failed read check is raised here, while the factory resolves the
        // URL.
        user = userByLogin(res);
      }
      return path;
    } else {
      return null;
    }
  }

  @Override
  public void before() {
    // The logged-in check runs ahead of the base before().
    mustBeLoggedIn.before();
    super.before();
  }

  public List<query> process() {
    // translate takes an iterable per element, so each entity is wrapped in a one-item list. The
    // order follows getSavedQueries.
    return Sequence.fromIterable(SavedQueryImpl.getSavedQueries(user)).translate(new ITranslator2<Entity, query>() {
      public Iterable<query> translate(Entity it) {
        return Collections.singletonList(new query(it));
      }
    }).toListSequence();
  }

  public void doAction(HttpServletResponse response, OutputType outputType) throws IOException {
    List<query> result = process();
    response.setContentType(outputType.contentType);
    response.setStatus(HttpServletResponse.SC_OK);
    query_Transform.toXml(result, response.getOutputStream());
  }

  public static String test(String path) {
    if (path == null) {
      return null;
    }

    if (path.startsWith("/filters")) {
      path = path.substring("/filters".length());
      // "/filters/jdoe" gives "" and matches, "/filters/jdoe/x" gives "/x" and does not, and a
      // bare "/filters" returns null.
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
   * This returns only "/jdoe", without the "/filters" segment.
   */
  public static String calculateUrl(String user) {
    StringBuilder sb = new StringBuilder();
    sb.append("/" + user);
    return sb.toString();
  }
}
