/*
 * Handles a POST that attaches uploaded files to an issue, with the issue id taken from a
 * "/attachment/<id>" path segment. processUrl must run before process, because it resolves and
 * stores the issue that process checks and writes to. Each uploaded file becomes an attachment
 * named from the "name" input plus a numeric suffix, and is restricted to the group given by the
 * "group" input. doAction runs process and then replies with "<ok/>".
 */
package jetbrains.charisma.restold;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.io.IOException;
import java.io.PrintStream;

import javax.servlet.http.HttpServletResponse;

import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.requestProcessor.FileUploadRequestProcessor;
import jetbrains.mps.webr.runtime.rest.OutputType;
import jetbrains.mps.webr.runtime.rest.RestException;
import jetbrains.teamsys.dnq.runtime.files.PersistentFileImpl;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.io.FilenameUtils;

import webr.framework.controller.ControllerOperations;

public class Issue_attachment_post extends Issue_Resource {
  /**
   * Set by processUrl and read by process, so it stays unset for any URL that processUrl rejects.
   */
  protected Entity issue;

  String processUrl(String url) {
    url = super.processUrl(url);
    if(url.startsWith("/attachment")) {
      // Strips the 11 characters of "/attachment" and then one more, which is taken to be the
      // separating slash; unlike test, this method does not check that it is one.
      url = url.substring(11);
      url = url.substring(1);
      int test = url.indexOf('/');
      String part;
      if (test >= 0) {
        part = url.substring(0, test);
        // The rest keeps its leading slash, so "/attachment/42/x" resolves issue "42" and returns
        // "/x".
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
    // The login check runs before the inherited setup, so anonymous callers are stopped first.
    mustBeLoggedIn.before();
    super.before();
  }

  public void process() {
    if (!(IssueAttachmentImpl.canCreateAttachment(issue))) {
      // Refused uploads get HTTP 403, and no file item is processed.
      throw new RestException(RestUtil.createSecurityErrorMessage(PermissionImpl.CREATE_ATTACHMENT_ISSUE.get()), HttpServletResponse.SC_FORBIDDEN);
    }
    Sequence.fromIterable(FileUploadRequestProcessor.getFileItems()).visitAll(new IVisitor<DiskFileItem>() {
      public void visit(final DiskFileItem it) {
        Entity issueAttachment = IssueAttachmentImpl.constructor(it);
        // next free numeric suffix among attachments already named after the given name
        final Wrappers._int number = new Wrappers._int(0);
        Sequence.fromIterable(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getAttachments(issue)).visitAll(new IVisitor<Entity>() {
          public void visit(Entity it) {
            String fname = FilenameUtils.getBaseName((String) PrimitiveAssociationSemantics.get(it, "name", String.class, null));
            // Only names longer than the prefix count, so a bare "scan" adds nothing and the
            // suffix can still be 0.
            if (fname.startsWith(ControllerOperations.getLabeledInputValue("name", String.class)) && fname.length() > ControllerOperations.getLabeledInputValue("name", String.class).length()) {
              String endOfit = fname.substring(ControllerOperations.getLabeledInputValue("name", String.class).length());
              Integer nameEnd = null;
              try {
                nameEnd = Integer.valueOf(endOfit);
              } catch (NumberFormatException ignore) {
              }
              // Keeps the largest suffix plus one: with name "scan" and existing "scan3.png" and
              // "scan7.pdf", number becomes 8. Names like "scanA" fail to parse and are skipped.
              if (nameEnd != null && nameEnd >= number.value) {
                number.value = nameEnd + 1;
              }
            }
          }
        });
        ((PersistentFileImpl) DnqUtils.getPersistentClassInstance(issueAttachment, "PersistentFile")).setName(String.format("%s%s.%s", ControllerOperations.getLabeledInputValue("name", String.class), number.value, FilenameUtils.getExtension(it.getName())), issueAttachment);
        // The stored name is prefix + number + "." + the upload's extension, for example
        // "scan8.png".
        DirectedAssociationSemantics.setToOne(issueAttachment, "permittedGroup", UserGroupImpl.findUserGroup(ControllerOperations.getLabeledInputValue("group", String.class)));
        ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).addAttachment(issueAttachment, issue);
      }
    });
  }

  public void doAction(HttpServletResponse response, OutputType outputType) throws IOException {
    // Any RestException from process stops the method before anything is written to the response.
    process();

    PrintStream outp = new PrintStream(response.getOutputStream());
    outp.print("<ok/>");
  }

  public static String test(String url) {
    if(url == null) return null;
    if(url.startsWith("/attachment")) {
      url = url.substring(11);
      // Returns null unless a slash follows "/attachment".
      if (!url.isEmpty() && url.charAt(0) == '/') {
        url = url.substring(1);
        int test = url.indexOf('/');
        if (test >= 0) {
          return url.substring(test);
        }
        else {
          // An empty string means the URL matched but nothing follows the id, for example
          // "/attachment/42".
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
    // Only prepends a slash: "x" gives "/x".
    sb.append("/" + param);
    return sb.toString();
  }
}
