/*
 * Serves GET "/project/byname/{id}": it returns a single project. processUrl parses the id and
 * resolves the project through projectById, failing with 404 or 400, and stores it. process()
 * wraps that stored entity, so processUrl must run before process.
 */
package jetbrains.charisma.restold;

import jetbrains.exodus.entitystore.Entity;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import jetbrains.mps.webr.runtime.rest.OutputType;

public class Project_byname_get extends Project_Resource {
  /**
   * Set only by processUrl, and null until that runs.
   */
  protected Entity project;

  public Project_byname_get() {
  }

  @Override
  String processUrl(String url) {
    url = super.processUrl(url);
    {
      // For example, "/project/byname/ABC" gives projectId "ABC" and returns null, while
      // "/project/byname/ABC/x" returns "/x".
      if (url.startsWith("/byname")) {
        url = url.substring(7);
        String projectId;
        // Drops the character after "/byname" without checking it. The factory calls this only
        // after test() has confirmed it is a slash.
        url = url.substring(1);
        int index = url.indexOf('/');
        if (index >= 0) {
          projectId = url.substring(0, index);
          url = url.substring(index);
        } else {
          projectId = url;
          url = null;
        }
        this.project = projectById(projectId);
        return url;

      }
      return null;
    }
  }

  @Override
  public void before() {
    mustBeLoggedIn.before();
    super.before();
  }

  public project process() {
    return new project(this.project);
  }

  @Override
  public void doAction(HttpServletResponse response, OutputType outputType) throws IOException {
    project result = process();
    response.setContentType(outputType.contentType);
    response.setStatus(200);
    project_Transform.toXml(result, response.getOutputStream());
  }

  public static String test(String url) {
    if (url == null) {
      return null;
    }
    {
      if (url.startsWith("/byname")) {
        url = url.substring(7);
        // A slash must follow "/byname", so "/byname" alone or "/bynameX" gives null.
        if (url.length() > 0 && url.charAt(0) == '/') {
          url = url.substring(1);
          {
            // Whatever follows the project name is left for further matching
            int index = url.indexOf('/');
            if (index >= 0) {
              // For example, "/byname/ABC" gives "" (a match), while "/byname/ABC/x" gives "/x",
              // which the factory rejects.
              url = url.substring(index);
            } else {
              url = "";
            }
            return url;

          }
        } else {
          return null;
        }
      }
      return null;
    }
  }

  /**
   * Returns "/" followed by the project name, for example "/ABC". It does not add the "/byname"
   * segment.
   */
  public static String calculateUrl(String project) {
    StringBuilder sb = new StringBuilder();
    {
      sb.append("/" + project);

    }
    return sb.toString();
  }
}
