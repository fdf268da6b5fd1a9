/*
 * Serves GET /issue/attachments/{id}. processUrl resolves the issue, process lists the permitted
 * attachments as URL and name pairs, and doAction writes them as an XML list with status 200.
 */
package jetbrains.charisma.restold;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.rest.OutputType;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.url.UrlUtil;

public class Issue_attachments_get extends Issue_Resource {
  protected Entity issue;

  String processUrl(String url) {
    url = super.processUrl(url);
    if(url.startsWith("/attachments")) {
      // Twelve characters drop "/attachments" and one more drops the '/', so
      // "/issue/attachments/A-1" resolves issue "A-1" and returns null.
      url = url.substring(12);
      url = url.substring(1);
      int test = url.indexOf('/');
      String part;
      if (test >= 0) {
        part = url.substring(0, test);
        url = url.substring(test);
      } else {
        part = url;
        url = null;
      }
      issue = issueById(part);
    }
    else return null;
    return url;
  }

  public void before() {
    mustBeLoggedIn.before();
    super.before();
  }

  public List<FileUrl> process() {
    // Attachments pass through applyPermissions before mapping, and each becomes a FileUrl holding
    // the stored file's URL and its name.
    return Sequence.fromIterable(IssueAttachmentImpl.applyPermissions(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getAttachments(issue))).select(new ISelector<Entity, FileUrl>() {
      public FileUrl select(final Entity it) {
        return new FileUrl(UrlUtil.getPersistentFileUrl(it, null, null, false), (String) PrimitiveAssociationSemantics.get(it, "name", String.class, null));
      }
    }).toListSequence();
  }

  public void doAction(HttpServletResponse response, OutputType outputType) throws IOException {
    List<FileUrl> result = process();

    response.setContentType(outputType.contentType);
    response.setStatus(HttpServletResponse.SC_OK);
    // FileUrl_Transform wraps the entries in a list element with one FileUrl element each,
    // carrying url and name attributes.
    FileUrl_Transform.toXml(result, response.getOutputStream());
  }

  /**
   * Same rule as the single-attachment POST but with a 12-character prefix: "/attachments/A-1"
   * gives "", and anything without a '/' right after the prefix gives null.
   */
  public static String test(String url) {
    if(url == null) return null;
    if(url.startsWith("/attachments")) {
      url = url.substring(12);
      if (!url.isEmpty() && url.charAt(0) == '/') {
        url = url.substring(1);
        int test = url.indexOf('/');
        if (test >= 0) {
          return url.substring(test);
        }
        else {
          return "";
        }
      }
      else {
        return null;
      }
    }
    else {
      return null;
    }
  }

  public static String calculateUrl(String param) {
    StringBuilder sb = new StringBuilder();
    sb.append("/" + param);
    return sb.toString();
  }
}
