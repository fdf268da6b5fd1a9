/*
 * Base class for the resources under "/project". It enforces login before each action and resolves
 * projects by id with access checks, answering 404 for an unknown id and 400 when access is
 * denied. Its static test() decides whether a url belongs to this group and returns the rest of
 * the path for the subresources to match.
 */
package jetbrains.charisma.restold;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.OutputStream;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.mps.webr.runtime.rest.Resource;
import jetbrains.mps.webr.runtime.rest.RestException;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

public class Project_Resource extends Resource {
  SecurityConstraint mustBeLoggedIn = SecurityConstraint.MUST_BE_LOGGED_IN;
  SecurityConstraint mustBeRoot = SecurityConstraint.MUST_BE_ROOT;
  public Project_Resource() {
  }

  /**
   * Checks that the project exists, giving 404 if not, and that its READ operation is accessible,
   * giving 400 if not.
   */
  Entity projectById(String projectId) {
    Entity project = ProjectImpl.findProject(projectId);
    if (EntityOperations.equals(project, null)) {
      throw new RestException("No such project [" + projectId + "].", 404);
    }
    if (!(((ProjectImpl) DnqUtils.getPersistentClassInstance(project, "Project")).isAccessible(OperationImpl.READ.get(), project))) {
      throw new RestException("You have no rights to read project [" + projectId + "].", 400);
    }
    return project;
  }

  /**
   * A null or empty id returns null with no checks. Otherwise the lookup is the same, but the rule
   * checked is READ_ISSUE for the current user.
   */
  public Entity projectByIdForIssues(String projectId) {
    Entity project;

    if (StringUtils.isEmpty(projectId)) {
      project = null;
    } else {
      project = ProjectImpl.findProject(projectId);
      if (EntityOperations.equals(project, null)) {
        throw new RestException("No such project [" + projectId + "].", 404);
      }
      if (!(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.READ_ISSUE, project, CurrentUserResidence.getResident()))) {
        throw new RestException("You have no rights to read issues in project [" + projectId + "].", 400);
      }
    }
    return project;
  }

  @Override
  public void before() {
    // Only login is required here. mustBeRoot is not applied in this class.
    mustBeLoggedIn.before();
  }

  // Strips the "/project" prefix
  String processUrl(String url) {
    // Assumes the url starts with "/project", which is 8 characters long; a shorter string throws
    // StringIndexOutOfBoundsException.
    url = url.substring(8);
    {
      return url;

    }
  }

  @Override
  public void after() {
  }

  public void doAction(OutputStream os) {
  }

  /**
   * For example, "/project/all" gives "/all", and both "/project/" and "/project" give "". Any url
   * not starting with "/project" gives null.
   */
  public static String test(String url) {
    if (url == null) {
      return null;
    }
    if (!(url.startsWith("/project"))) {
      return null;
    }
    url = url.substring(8);
    {
      if ("/".equals(url)) {
        url = url.substring(1);

      }
      return url;

    }
  }

  /**
   * Produces "/project".
   */
  public static String calculateUrl() {
    StringBuilder sb = new StringBuilder();
    {
      sb.append("/");
      sb.append("project");

    }
    return sb.toString();
  }
}
