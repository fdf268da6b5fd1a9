/*
 * Base for resources under the /issue prefix. It requires a logged-in user and strips the prefix
 * from paths. It also gives subclasses a lookup that turns an id from the path into a readable
 * issue entity or an HTTP error.
 */
package jetbrains.charisma.restold;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.rest.Resource;
import jetbrains.mps.webr.runtime.rest.RestException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class Issue_Resource extends Resource {
  SecurityConstraint mustBeLoggedIn = SecurityConstraint.MUST_BE_LOGGED_IN;

  /**
   * Tries the issue's own id lookup first, then falls back to the general string-to-Entity
   * converter cast to Issue. A result that is still null gives 404, and an issue the caller cannot
   * READ gives 403, so a returned entity has always passed the read check.
   */
  Entity issueById(String id) {
    Entity result = IssueImpl.fromId(id);
    if(EntityOperations.equals(result, null)) {
      result = DnqUtils.cast(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString(id, Entity.class.getName()), "Issue");
    }
    if(EntityOperations.equals(result, null)) {
      throw new RestException("No such issue " + id, HttpServletResponse.SC_NOT_FOUND);
    }
    if (!((IssueImpl) DnqUtils.getPersistentClassInstance(result, "Issue")).isAccessible(OperationImpl.READ.get(), result)) {
      throw new RestException("You have no acess to read issue [" + id + "].", HttpServletResponse.SC_FORBIDDEN);
    }
    return result;
  }

  public void before() {
    mustBeLoggedIn.before();
  }

  public void after() {
  }

  public void doAction(OutputStream out) {

  }

  String processUrl(String url) {
    url = url.substring(6);
    return url;
  }

  public static String calculateUrl() {
    StringBuilder sb = new StringBuilder();
    sb.append("/").append("issue");
    return sb.toString();
  }

  /**
   * Example: "/issue/attachments/A-1" gives "/attachments/A-1", while "/issue" and "/issue/" both
   * give "".
   */
  public static String test(String url) {
    if(url == null) return null;
    if(url.startsWith("/issue")) {
      url = url.substring(6);
      if("/".equals(url)) return url.substring(1);
      return url;
    }
    return null;
  }
}
