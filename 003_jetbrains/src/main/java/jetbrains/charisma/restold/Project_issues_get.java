/*
 * Lists the issues of one project that the logged-in user may see, as XML. With a filter, the
 * search parser builds the result scoped to the project. Without one, the project's own issues are
 * taken, or none when the project is null. Both paths pass through the current user's permissions.
 * The result may then be cut to numbers above "after" and to at most "max" entries, and each
 * entity is wrapped as an issue and written by issue_Transform.
 */
package jetbrains.charisma.restold;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.iterate.EntityIterableBase;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.parser.search.Parser;
import jetbrains.charisma.smartui.parser.search.RequestBuilder;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.rest.OutputType;
import jetbrains.mps.webr.runtime.rest.RestException;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.exodus.query.StaticTypedIterableDecorator;
import jetbrains.exodus.query.TreeKeepingEntityIterable;

import webr.framework.controller.ControllerOperations;

public class Project_issues_get extends Project_Resource {

  /**
   * Resolved by processUrl through projectByIdForIssues; process treats null as a project with no
   * issues when no filter is given.
   */
  protected Entity project;

  @Override
  String processUrl(String url) {
    url = super.processUrl(url);
    if (url.startsWith("/issues")) {
     url=url.substring("/issues".length());
     url=url.substring(1);
     String token;
     int slashIdx = url.indexOf('/');
     if (slashIdx >= 0) {
      token=url.substring(0, slashIdx);
      url=url.substring(slashIdx);
     } else {
      token=url;
      url=null;
     }
     project = projectByIdForIssues(token);
     return url;
    }
    return null;
  }

  @Override
  public void before() {
    // Only a logged-in user is required here, while the import routes in this package require
    // root.
    mustBeLoggedIn.before();
    super.before();
  }

  public List<issue> process() {
    List<issue> ret;
    Iterable<Entity> result;
    if (ControllerOperations.getLabeledInputValue("filter", String.class) != null) {
      Context context = new Context();
      // The filter text is parsed against a one-element set holding the project, and the same
      // Context object is handed to both the parser and RequestBuilder.
      result = new RequestBuilder(((Parser) ServiceLocator.getBean("parser")).parse(QueryOperations.singleton(project), ControllerOperations.getLabeledInputValue("filter", String.class), context), context).issues();
      result = ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).applyPermissions(result, CurrentUserResidence.getResident());
      // This 404 check runs before after and max are applied, so a filter whose matches are all
      // cut off later yields an empty list with status 200.
      if (QueryOperations.isEmpty(result)) {
        throw new RestException("Nothing found for filter: " + ControllerOperations.getLabeledInputValue("filter", String.class), 404);
      }
    } else {
      if (!(EntityOperations.equals(project, null))) {
        result = new StaticTypedIterableDecorator("Issue", AssociationSemantics.getToMany(project, "issues"));
      } else {
        result = new StaticTypedIterableDecorator("Issue", EntityIterableBase.EMPTY);
      }
      result = ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).applyPermissions(result, CurrentUserResidence.getResident());
    }
    // A null or negative value leaves the range open; after=10 keeps issues numbered from the next
    // value above 10 upward, and after=0 already applies a bound.
    if (ControllerOperations.getLabeledInputValue("after", Long.class) != null && ControllerOperations.getLabeledInputValue("after", Long.class).longValue() > -1L) {
      result = new TreeKeepingEntityIterable(result, "Issue", new QueryTree.PropertyRange("numberInProject", PrimitiveAssociationSemantics.nextGreater(ControllerOperations.getLabeledInputValue("after", Long.class).longValue(), Long.class), PrimitiveAssociationSemantics.positiveInfinity(Long.class)));
    }
    if (ControllerOperations.getLabeledInputValue("max", Integer.class) != null) {
      // Clamped to 1..2000: max=0 becomes 1 and max=5000 becomes 2000, while a missing max applies
      // no limit.
      int maxNum = Math.min(2000, Math.max(1, ControllerOperations.getLabeledInputValue("max", Integer.class).intValue()));
      result = QueryOperations.take(result, maxNum);
    }
    // Each remaining entity becomes an issue object, in the query's iteration order.
    ret = Sequence.fromIterable(result).select(new ISelector<Entity, issue>() {
      public issue select(Entity n) {
        return new issue(n);
      }
    }).toListSequence();
    return ret;
  }

  @Override
  public void doAction(HttpServletResponse nativeresponse_, OutputType nativeresultType_) throws IOException {
    List<issue> ret = process();
    nativeresponse_.setContentType(nativeresultType_.contentType);
    nativeresponse_.setStatus(200);
    issue_Transform.toXml(ret, nativeresponse_.getOutputStream());
  }

  /**
   * "/issues/ABC" returns "", "/issues/ABC/x" returns "/x", and other paths return null.
   */
  public static String test(String url) {
    if (url==null) return null;
    if (url.startsWith("/issues")) {
      url=url.substring("/issues".length());
      if (url.charAt(0) == '/') {
        url=url.substring(1);
        int slashIdx = url.indexOf('/');
        if (slashIdx >= 0) {
          url=url.substring(slashIdx);
        } else {
          url="";
        }
        return url;
      }
    }
    return null;
  }

  /**
   * Returns "/"+project only, e.g. "/ABC", without the "/issues" prefix that
   * Project_issues_get_Client adds.
   */
  public static String calculateUrl(String project) {
    StringBuilder op = new StringBuilder();
    op.append("/"+project);
    return op.toString();
  }

}
