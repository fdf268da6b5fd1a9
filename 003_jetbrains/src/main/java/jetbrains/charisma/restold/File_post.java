/*
 * Handles file uploads posted to /file without tying them to an issue. After a permission check,
 * every uploaded file item becomes an attachment entity linked to the current user's
 * uploadedFiles, and the response body is a bare <ok/> marker.
 */
package jetbrains.charisma.restold;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;

import java.io.IOException;
import java.io.PrintStream;

import javax.servlet.http.HttpServletResponse;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.requestProcessor.FileUploadRequestProcessor;
import jetbrains.mps.webr.runtime.rest.OutputType;
import jetbrains.mps.webr.runtime.rest.RestException;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.fileupload.disk.DiskFileItem;

public class File_post extends File_Resource {

  String processUrl(String url) {
    url = super.processUrl(url);
    return url;
  }

  public void before() {
    super.before();
  }

  public void process() {
    // The permission is checked on the current user, resolved through the persistent-class lookup;
    // failing it stops with HTTP 403 before any file is stored.
    if(!((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.UPDATE_ATTACHMENT_ISSUE, CurrentUserResidence.getResident())) {
      throw new RestException("Access rights violation.", HttpServletResponse.SC_FORBIDDEN);
    }

    Sequence.fromIterable(FileUploadRequestProcessor.getFileItems()).visitAll(new IVisitor<DiskFileItem>() {
      public void visit(final DiskFileItem it) {
        // Each upload gets its own attachment entity; none is linked to an issue here.
        DirectedAssociationSemantics.createToMany(CurrentUserResidence.getResident(), "uploadedFiles", IssueAttachmentImpl.constructor(it));
      }
    });
  }

  public void doAction(HttpServletResponse response, OutputType outputType) throws IOException {
    // Any RestException from process propagates before the response stream is opened.
    process();

    PrintStream outp = new PrintStream(response.getOutputStream());
    outp.print("<ok/>");
  }

  /**
   * Accepts any non-null remainder; the factory itself demands that it be empty.
   */
  public static String test(String url) {
    if(url == null) return null;
    return url;
  }

  public static String calculateUrl() {
    StringBuilder sb = new StringBuilder();
    return sb.toString();
  }
}
