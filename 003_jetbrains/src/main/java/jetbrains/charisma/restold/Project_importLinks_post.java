/*
 * Copies issue links from a remote project into the local tracker. process logs in at
 * remoteAddress with sourceLogin and sourcePassword and fetches the links of the remote project
 * that shares the local project's shortName. It then walks them locally: both ends are looked up
 * by the ids the remote reported, the link type is obtained from its name and direction names, and
 * a link is created only when the source does not already point at the target. Each link is
 * committed on its own, and doAction answers <ok/>.
 */
package jetbrains.charisma.restold;

import jetbrains.charisma.errors.issueLink_Proxy;
import jetbrains.charisma.errors.User_login_post_Client;
import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeImpl;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.ListSequence;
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

public class Project_importLinks_post extends Project_Resource {

  protected static Log log = LogFactory.getLog(Project_importLinks_post.class);
  /**
   * Set by processUrl; process reads only its shortName, to address the remote project.
   */
  protected Entity project;

  @Override
  String processUrl(String url) {
    url = super.processUrl(url);
    if (url.startsWith("/importLinks")) {
     url=url.substring("/importLinks".length());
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
    List<issueLink_Proxy> links;

    HttpClientHandler.create(ControllerOperations.getLabeledInputValue("remoteAddress", String.class));
    try {
      LoginFix_Proxy.fromStream(Resource_Client.doPost(User_Resource_Client.calculateUrl() + User_login_post_Client.calculateUrl(), Resource_Client.toMap(new NameValue[]{new NameValue("login", ControllerOperations.getLabeledInputValue("sourceLogin", String.class)), new NameValue("password", ControllerOperations.getLabeledInputValue("sourcePassword", String.class)), }), ListSequence.fromList(new ArrayList<>())));
      links = issueLink_Proxy.listFromStream(Resource_Client.doGet(Project_Resource_Client.calculateUrl() + Project_links_get_Client.calculateUrl((String) PrimitiveAssociationSemantics.get(project, "shortName", String.class, null)), Resource_Client.toMap(new NameValue[]{}), ListSequence.fromList(new ArrayList<>())));
    } catch (Exception ex) {
      // Login and fetch errors become a 400; links is assigned only on success, so the loop below
      // always has it.
      throw new RestException("Error accessing source tracker : " + ex.getMessage(), 400);
    } finally {
      HttpClientHandler.clear();
    }
    if (log.isInfoEnabled()) {
      // The count covers every fetched link, including those later found to exist already.
      log.info("Total: " + ListSequence.fromList(links).count());
    }

    for (issueLink_Proxy i1 : ListSequence.fromList(links)) {
      // The remote ids are used unchanged for the local lookup, so matching depends on the local
      // issues carrying the same ids.
      Entity source = IssueImpl.fromId(i1.source);
      Entity dest = IssueImpl.fromId(i1.target);

      // Checking already exist: the type's outward association of the source holds the target.
      Entity linkType = RestUtil.getLinkType(i1.typeName, i1.typeInward, i1.typeOutward);
      // The association name comes from the type's sourceToTargetAssociationName property;
      // contains then scans the source's related issues for dest.
      boolean exists = Sequence.fromIterable(AssociationSemantics.getToMany(source, (String) PrimitiveAssociationSemantics.get(linkType, "sourceToTargetAssociationName", String.class, null))).contains(dest);
      if (exists) {
        if (log.isInfoEnabled()) {
          log.info("!already exists!  link : " + i1.source + " => " + i1.target);
        }
      } else {
        ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(linkType, "IssueLinkPrototype")).link(source, dest, linkType);
        if (log.isInfoEnabled()) {
          log.info("link added: " + i1.source + " => " + i1.target);
        }
      }
      // Committing per link keeps the links already added stored if a later one throws; exceptions
      // in the loop are not caught here and end the request.
      DnqUtils.getCurrentTransientSession().intermediateCommit();
    }
  }

  @Override
  public void doAction(HttpServletResponse nativeresponse_, OutputType nativeresultType_) throws IOException {
    process();
    PrintStream os = new PrintStream(nativeresponse_.getOutputStream());
    // The body is always <ok/>; which links were added or skipped shows only in the info log.
    os.print("<ok/>");
  }

  /**
   * "/importLinks/ABC" returns "", "/importLinks/ABC/x" returns "/x", and other paths return null.
   */
  public static String test(String url) {
    if (url==null) return null;
    if (url.startsWith("/importLinks")) {
      url=url.substring("/importLinks".length());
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
   * For example, "ABC" gives "/ABC".
   */
  public static String calculateUrl(String project) {
    StringBuilder op = new StringBuilder();
    op.append("/"+project);
    return op.toString();
  }

}
