/*
 * Serves GET "/project/all": it lists the projects the current user can create issues in.
 * process() wraps each project entity, and doAction() writes the list as XML with status 200.
 */
package jetbrains.charisma.restold;

import jetbrains.exodus.entitystore.Entity;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.mps.baseLanguage.closures.runtime.YieldingIterator;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.rest.OutputType;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class Project_all_get extends Project_Resource {
  public Project_all_get() {
  }

  @Override
  String processUrl(String url) {
    // The parent strips "/project", and then this class consumes "/all". Any other remainder
    // yields null.
    url = super.processUrl(url);
    {
      if (url.startsWith("/all")) {
        url = url.substring(4);
        return url;

      }
      return null;
    }
  }

  @Override
  public void before() {
    // The parent's before() runs the same login constraint again.
    mustBeLoggedIn.before();
    super.before();
  }

  public List<project> process() {
    // Each entity maps to exactly one project wrapper, so the list keeps the order and size of
    // getProjects' result.
    return Sequence.fromIterable(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getProjects(PermissionImpl.CREATE_ISSUE.get(), CurrentUserResidence.getResident())).<project>translate(new ITranslator2<Entity, project>() {
      public Iterable<project> translate(final Entity it) {
        return new Iterable<project>() {
          public Iterator<project> iterator() {
            return new YieldingIterator<project>() {
              // State 0 jumps to 2, state 2 yields one project and moves to 1, and state 1 falls
              // to default and ends the iteration. That gives one element per entity.
              private int __CP__ = 0;

              @Override
              protected boolean moveToNext() {
                while (true) {
                  switch (__CP__) {
                    case -1:
                      assert false : "Internal error";
                      return false;
                    case 0:
                      __CP__ = 2;
                      continue;
                    case 2:
                      __CP__ = 1;
                      this.yield(new project(it));
                      return true;
                    default:
                      return false;
                  }
                }
              }
            };
          }
        };
      }
    }).toListSequence();
  }

  @Override
  public void doAction(HttpServletResponse response, OutputType outputType) throws IOException {
    List<project> result = process();
    response.setContentType(outputType.contentType);
    response.setStatus(200);
    // The status is always 200, and an empty project list is written as it is.
    project_Transform.toXml(result, response.getOutputStream());
  }

  /**
   * For example, "/all" gives "" (a match), while "/allx" gives "x", which the factory rejects
   * because it is not "".
   */
  public static String test(String url) {
    if (url == null) {
      return null;
    }
    {
      if (url.startsWith("/all")) {
        url = url.substring(4);
        return url;

      }
      return null;
    }
  }

  /**
   * Contributes no path segment, so the result is the empty string.
   */
  public static String calculateUrl() {
    StringBuilder sb = new StringBuilder();
    return sb.toString();
  }
}
