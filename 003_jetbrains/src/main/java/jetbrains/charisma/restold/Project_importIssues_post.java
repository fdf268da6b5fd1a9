/*
 * Imports every issue of a remote project into the local project with the same short name and
 * reports the ones that fail. process first opens a client for remoteAddress, logs in with
 * sourceLogin and sourcePassword and fetches the whole remote list. It then keys the local issues
 * by numberInProject so that issues already present are skipped. A second client and login cover
 * the import loop, where a failing issue is reverted, logged and added to the error list without
 * stopping the run. One intermediateCommit follows the loop, and doAction writes the errors as XML
 * with status 200.
 */
package jetbrains.charisma.restold;

import jetbrains.charisma.errors.issue_Proxy;
import jetbrains.charisma.errors.User_login_post_Client;
import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.client.runtime.HttpClientHandler;
import jetbrains.mps.webr.client.runtime.NameValue;
import jetbrains.mps.webr.client.runtime.Resource_Client;
import jetbrains.mps.webr.runtime.rest.OutputType;
import jetbrains.mps.webr.runtime.rest.RestException;
import jetbrains.exodus.query.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.ControllerOperations;

public class Project_importIssues_post extends Project_Resource {

  protected static Log log = LogFactory.getLog(Project_importIssues_post.class);

  /**
   * Resolved by processUrl from the path token; its shortName is also used as the project id on
   * the source tracker.
   */
  protected Entity project;

  @Override
  String processUrl(String url) {
    url = super.processUrl(url);
    if (url.startsWith("/importIssues")) {
     url=url.substring("/importIssues".length());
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
     project = projectById(token);
     return url;
    }
    return null;
  }

  @Override
  public void before() {
    mustBeRoot.before();
    super.before();
  }

  public List<error> process() {
    List<issue_Proxy> ret;
    Map<String, issue_Proxy> issuesMap = MapSequence.fromMap(new HashMap<String, issue_Proxy>());

    HttpClientHandler.create(ControllerOperations.getLabeledInputValue("remoteAddress", String.class));
    try {
      LoginFix_Proxy.fromStream(Resource_Client.doPost(User_Resource_Client.calculateUrl() + User_login_post_Client.calculateUrl(), Resource_Client.toMap(new NameValue[]{new NameValue("login", ControllerOperations.getLabeledInputValue("sourceLogin", String.class)), new NameValue("password", ControllerOperations.getLabeledInputValue("sourcePassword", String.class)), }), ListSequence.fromList(new ArrayList<>())));
      if (log.isDebugEnabled()) {
        log.debug("Fetching issues from source server ... ");
      }
      // The remote path is the client prefix plus "/issues/" and the local shortName, e.g.
      // "/issues/ABC" for project ABC, so the lookup relies on both trackers using the same short
      // name.
      ret = issue_Proxy.listFromStream(Resource_Client.doGet(Project_Resource_Client.calculateUrl() + Project_issues_get_Client.calculateUrl((String) PrimitiveAssociationSemantics.get(project, "shortName", String.class, null)), Resource_Client.toMap(new NameValue[]{}), ListSequence.fromList(new ArrayList<>())));
      if (log.isDebugEnabled()) {
        log.debug("done");
      }
    } catch (Exception ex) {
      // Only login and fetch failures land here; they become a 400 with the source-tracker prefix
      // before anything has been imported.
      throw new RestException("Error accessing source tracker : " + ex.getMessage(), 400);
    } finally {
      HttpClientHandler.clear();
    }

    // dropping already imported
    Map<String, Entity> localIssuesMap = MapSequence.fromMap(new HashMap<String, Entity>());
    {
      // Local issues are keyed by their number in the project, which an imported issue keeps.
      for (Entity n : new StaticTypedIterableDecorator("Issue", AssociationSemantics.getToMany(project, "issues"))) {
        // String.valueOf turns a number such as 42 into the key "42", the same form the loop below
        // builds from the remote numberInProject; a missing number becomes the key "null".
        localIssuesMap.put(String.valueOf(PrimitiveAssociationSemantics.get(n, "numberInProject", Long.class, null)), n);
      }
    }
    {
      for (issue_Proxy n : ListSequence.fromList(ret)) {
        issuesMap.put(n.id, n);
      }
    }
    // Holds one entry per issue whose import threw; an empty list means every issue that was not
    // skipped was imported.
    final List<error> error_ = ListSequence.fromList(new ArrayList<error>());

    // The handler from the fetch was cleared in its finally, so a new one and a fresh login are
    // set up before RestUtil.importIssue runs for each issue.
    HttpClientHandler.create(ControllerOperations.getLabeledInputValue("remoteAddress", String.class));
    try {
      LoginFix_Proxy.fromStream(Resource_Client.doPost(User_Resource_Client.calculateUrl() + User_login_post_Client.calculateUrl(), Resource_Client.toMap(new NameValue[]{new NameValue("login", ControllerOperations.getLabeledInputValue("sourceLogin", String.class)), new NameValue("password", ControllerOperations.getLabeledInputValue("sourcePassword", String.class)), }), ListSequence.fromList(new ArrayList<>())));
      for (issue_Proxy issue : ListSequence.fromList(ret)) {
        if (log.isDebugEnabled()) {
          log.debug("Processing issue `" + issue.id + "` ... ");
        }
        // An issue counts as already imported when some local issue has the same number in the
        // project.
        if (localIssuesMap.containsKey(String.valueOf(issue.numberInProject))) {
          if (log.isDebugEnabled()) {
            log.debug("[skipped]");
          }
          continue;
        }
        // A failing issue is recorded and logged, what it made so far is dropped, and the loop goes
        // on with the rest.
        try {
          RestUtil.importIssue(issue, project);
        } catch (Exception ex) {
          DnqUtils.getCurrentTransientSession().revert();
          // RestUtil.cachedUser is emptied along with the revert, so the next issue does not start
          // from entries gathered before the failure.
          RestUtil.cachedUser.clear();
          ListSequence.fromList(error_).addElement(new error(ex.getMessage()));
          if (log.isErrorEnabled()) {
            log.error(ex.getMessage(), ex);
          }
        }
        // Also reached after a caught failure, because the catch does not continue, so failed
        // issues are logged as [imported] at debug level as well.
        if (log.isDebugEnabled()) {
          log.debug("[imported]");
        }
      }
    } finally {
      HttpClientHandler.clear();
    }
    // The only commit in process: imported issues become durable here, and an exception escaping
    // before this point leaves them uncommitted.
    DnqUtils.getCurrentTransientSession().intermediateCommit();

    return error_;
  }

  @Override
  public void doAction(HttpServletResponse nativeresponse_, OutputType nativeresultType_) throws IOException {
    List<error> ret = process();
    nativeresponse_.setContentType(nativeresultType_.contentType);
    // The status is 200 even when some imports failed; the failures travel in the XML body written
    // by error_Transform.
    nativeresponse_.setStatus(200);
    error_Transform.toXml(ret, nativeresponse_.getOutputStream());
  }

  /**
   * "/importIssues/ABC/x" returns "/x", "/importIssues/ABC" returns "", and any other path returns
   * null.
   */
  public static String test(String url) {
    if (url==null) return null;
    if (url.startsWith("/importIssues")) {
      url=url.substring("/importIssues".length());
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
   * Builds only "/"+project, e.g. "/ABC".
   */
  public static String calculateUrl(String project) {
    StringBuilder op = new StringBuilder();
    op.append("/"+project);
    return op.toString();
  }

}
