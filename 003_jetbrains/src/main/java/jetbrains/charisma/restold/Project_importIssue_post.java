/*
 * Imports one issue from another tracker into the project named in the request path. processUrl
 * takes the project token after "/importIssue" and stores the resolved entity in project, which
 * process then uses. before requires a root user ahead of the inherited checks. process connects
 * to remoteAddress, logs in with remoteLogin and remotePassword, fetches the issue given by
 * remoteIssueId, refuses it when the project already has an issue with the same numberInProject,
 * and passes it to RestUtil.importIssue; doAction then answers <ok/>.
 */
package jetbrains.charisma.restold;

import jetbrains.charisma.errors.issue_Proxy;
import jetbrains.charisma.errors.User_login_post_Client;
import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;

import javax.servlet.http.HttpServletResponse;

import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.client.runtime.HttpClientHandler;
import jetbrains.mps.webr.client.runtime.NameValue;
import jetbrains.mps.webr.client.runtime.Resource_Client;
import jetbrains.mps.webr.runtime.rest.OutputType;
import jetbrains.mps.webr.runtime.rest.RestException;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.exodus.query.StaticTypedIterableDecorator;
import jetbrains.exodus.query.TreeKeepingEntityIterable;

import webr.framework.controller.ControllerOperations;

public class Project_importIssue_post extends Project_Resource {

  /**
   * Set by processUrl from the path token, so processUrl has to run before process reads it.
   */
  protected Entity project;

  @Override
  String processUrl(String url) {
    url = super.processUrl(url);
    if (url.startsWith("/importIssue")) {
     url=url.substring("/importIssue".length());
     // Drops the separator after the prefix: "/importIssue/ABC/x" gives token "ABC" and returns
     // "/x", while "/importIssue/ABC" gives token "ABC" and returns null.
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

  public void process() {
    try {
      // The handler opened here for remoteAddress is cleared in the inner finally, so it is
      // released whether the import succeeds or throws.
      HttpClientHandler.create(ControllerOperations.getLabeledInputValue("remoteAddress", String.class));
      try {
        LoginFix_Proxy.fromStream(Resource_Client.doPost(User_Resource_Client.calculateUrl() + User_login_post_Client.calculateUrl(), Resource_Client.toMap(new NameValue[]{new NameValue("login", ControllerOperations.getLabeledInputValue("remoteLogin", String.class)), new NameValue("password", ControllerOperations.getLabeledInputValue("remotePassword", String.class)), }), ListSequence.fromList(new ArrayList<>())));
        issue_Proxy remoteIssue = issue_Proxy.fromStream(Resource_Client.doGet(Issue_Resource_Client.calculateUrl() + Issue_byid_get_Client.calculateUrl(ControllerOperations.getLabeledInputValue("remoteIssueId", String.class)), Resource_Client.toMap(new NameValue[]{}), ListSequence.fromList(new ArrayList<>())));
        // Finds local issues of this project whose numberInProject equals the remote one; any
        // match means the issue is already here.
        Iterable<Entity> existed = new TreeKeepingEntityIterable(new StaticTypedIterableDecorator("Issue", AssociationSemantics.getToMany(project, "issues")), "Issue", new QueryTree.PropertyEqual("numberInProject", remoteIssue.numberInProject));
        if (!(QueryOperations.isEmpty(existed))) {
          throw new RestException("Duplicated issue", 400);
        }
        // The same login request is sent again right before the import, and its parsed reply is
        // again not kept.
        LoginFix_Proxy.fromStream(Resource_Client.doPost(User_Resource_Client.calculateUrl() + User_login_post_Client.calculateUrl(), Resource_Client.toMap(new NameValue[]{new NameValue("login", ControllerOperations.getLabeledInputValue("remoteLogin", String.class)), new NameValue("password", ControllerOperations.getLabeledInputValue("remotePassword", String.class)), }), ListSequence.fromList(new ArrayList<>())));
        RestUtil.importIssue(remoteIssue, project);
      } finally {
        HttpClientHandler.clear();
      }
    } catch (Exception ex) {
      // Every exception is rewrapped as a 400, including the duplicate check above, so a duplicate
      // is reported as "Error accessing source tracker : Duplicated issue".
      throw new RestException("Error accessing source tracker : " + ex.getMessage(), 400);
    }
  }

  @Override
  public void doAction(HttpServletResponse nativeresponse_, OutputType nativeresultType_) throws IOException {
    process();
    PrintStream os = new PrintStream(nativeresponse_.getOutputStream());
    os.print("<ok/>");
  }

  /**
   * Checks a path without side effects: it returns what follows the project token, "" when nothing
   * does, or null otherwise; "/importIssues/ABC" gives null because the character after the prefix
   * is 's', not '/'.
   */
  public static String test(String url) {
    if (url==null) return null;
    if (url.startsWith("/importIssue")) {
      url=url.substring("/importIssue".length());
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
   * Returns only the project segment, e.g. "/ABC" for "ABC", without the "/importIssue" prefix.
   */
  public static String calculateUrl(String project) {
    StringBuilder op = new StringBuilder();
    op.append("/"+project);
    return op.toString();
  }

}
