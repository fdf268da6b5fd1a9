/*
 * Handles a request to create an issue: it resolves the project from the "project" input, checks
 * the current user's rights, builds the issue, fills in the fields that were supplied, attaches
 * any uploaded files, and commits. process() does all of that work and returns the wrapped issue,
 * and doAction() serializes that result as XML. Both permission checks come before
 * IssueImpl.constructor, so a rejected request never creates an entity.
 */
package jetbrains.charisma.restold;

import jetbrains.charisma.customfields.predefined.IssuePrioritySuppliedField;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.requestProcessor.FileUploadRequestProcessor;
import jetbrains.mps.webr.runtime.rest.OutputType;
import jetbrains.mps.webr.runtime.rest.RestException;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.fileupload.disk.DiskFileItem;

import webr.framework.controller.ControllerOperations;

public class Issue_post extends Issue_Resource {
  public Issue_post() {
  }

  @Override
  String processUrl(String url) {
    // The parent's processUrl strips the "/project" prefix, and this class adds no path segment of
    // its own.
    url = super.processUrl(url);
    {
      return url;

    }
  }

  @Override
  public void before() {
    super.before();
  }

  public issue process() {
    final Entity project = ProjectImpl.findProject(ControllerOperations.<String>getLabeledInputValue("project", String.class));
    // Without CREATE_ISSUE on the resolved project, the request ends with status 403 before
    // anything is created.
    if (!(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.CREATE_ISSUE, project, CurrentUserResidence.getResident()))) {
      throw new RestException(RestUtil.createSecurityErrorMessage(PermissionImpl.CREATE_ISSUE.get()), 403);
    }
    // The attachment right is checked only when the request carries uploaded files, so a plain
    // create needs no UPDATE_ATTACHMENT_ISSUE. Unlike the check above, this one is not tied to the
    // project.
    if (Sequence.fromIterable(FileUploadRequestProcessor.getFileItems()).isNotEmpty() && !(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.UPDATE_ATTACHMENT_ISSUE, CurrentUserResidence.getResident()))) {
      throw new RestException(RestUtil.createSecurityErrorMessage(PermissionImpl.UPDATE_ATTACHMENT_ISSUE.get()), 403);
    }
    final Entity i = IssueImpl.constructor(CurrentUserResidence.getResident(), project);
    // Each optional field below is set only when its input is present. A missing input leaves
    // whatever value IssueImpl.constructor gave the field.
    if (ControllerOperations.<String>getLabeledInputValue("assignee", String.class) != null) {
      RestUtil.setSupplied(i, "issueAssignee", 400, ControllerOperations.<String>getLabeledInputValue("assignee", String.class));
    }
    // Summary and description are always written, even when their inputs are absent. The
    // description goes through the blob setter that fixes newlines.
    PrimitiveAssociationSemantics.set(i, "summary", ControllerOperations.<String>getLabeledInputValue("summary", String.class), String.class);
    PrimitiveAssociationSemantics.setBlobWithFixedNewlines(i, "description", ControllerOperations.<String>getLabeledInputValue("description", String.class));
    if (ControllerOperations.<String>getLabeledInputValue("priority", String.class) != null) {
      // The priority input must be an integer string, because Integer.valueOf throws
      // NumberFormatException otherwise. For example, "2" is looked up as
      // getPriorityFromNumber(project, 2) in the issuePriority bean.
      RestUtil.setSupplied(i, "issuePriority", 400, ((IssuePrioritySuppliedField) ServiceLocator.getBean("issuePriority")).getPriorityFromNumber(project, Integer.valueOf(ControllerOperations.<String>getLabeledInputValue("priority", String.class)).intValue()));
    }
    if (ControllerOperations.<String>getLabeledInputValue("type", String.class) != null) {
      RestUtil.setSupplied(i, "issueType", 400, ControllerOperations.<String>getLabeledInputValue("type", String.class));
    }
    if (ControllerOperations.<String>getLabeledInputValue("subsystem", String.class) != null) {
      RestUtil.setSupplied(i, "issueSubsystem", 400, ControllerOperations.<String>getLabeledInputValue("subsystem", String.class));
    }
    if (ControllerOperations.<String>getLabeledInputValue("state", String.class) != null) {
      RestUtil.setSupplied(i, "issueState", 400, ControllerOperations.<String>getLabeledInputValue("state", String.class));
    }
    if (ControllerOperations.<String>getLabeledInputValue("affectsVersion", String.class) != null) {
      // Both version fields are parsed from one input string by RestUtil.parseVersions before
      // being set.
      RestUtil.setSupplied(i, "issueAffectedVersions", 400, RestUtil.parseVersions(ControllerOperations.<String>getLabeledInputValue("affectsVersion", String.class)));
    }
    if (ControllerOperations.<String>getLabeledInputValue("fixedVersions", String.class) != null) {
      RestUtil.setSupplied(i, "issueFixVersions", 400, RestUtil.parseVersions(ControllerOperations.<String>getLabeledInputValue("fixedVersions", String.class)));
    }
    // Each file in the same upload list checked above becomes its own attachment on the new issue.
    Sequence.fromIterable(FileUploadRequestProcessor.getFileItems()).visitAll(new IVisitor<DiskFileItem>() {
      public void visit(DiskFileItem it) {
        ((IssueImpl) DnqUtils.getPersistentClassInstance(i, "Issue")).addAttachment(IssueAttachmentImpl.constructor(it), i);
      }
    });
    if (ControllerOperations.<String>getLabeledInputValue("fixedInBuild", String.class) != null) {
      RestUtil.setSupplied(i, "issueFixBuild", 400, ControllerOperations.<String>getLabeledInputValue("fixedInBuild", String.class));
    }
    // The intermediate commit persists the issue before the response is written, so it is stored
    // even if serialization fails afterwards.
    DnqUtils.getCurrentTransientSession().intermediateCommit();
    return new issue(i);
  }

  @Override
  public void doAction(HttpServletResponse response, OutputType outputType) throws IOException {
    issue result = process();
    response.setContentType(outputType.contentType);
    // The status is always 200. Any failure raised inside process() surfaces before the status or
    // content type is set.
    response.setStatus(200);
    issue_Transform.toXml(result, response.getOutputStream());
  }

  /**
   * Returns any non-null url unchanged, with nothing consumed.
   */
  public static String test(String url) {
    if (url == null) {
      return null;
    }
    {
      return url;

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
