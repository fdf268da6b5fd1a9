/*
 * Validates the inputs of one attachment upload and holds what they resolve to. parse looks up the
 * issue id, the author login and an optional group name, keeps the timestamp and uploaded file,
 * and reports each missing or unresolvable value to the bean's own ItemReport. A caller runs parse
 * once, then checks getItemReport() for emptiness before handing the bean on as an
 * IssueAttachmentStub, whose getters expose the resolved entities.
 */
package jetbrains.youtrack.restImport;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.admin.IssueAttachmentStub;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;

import org.apache.commons.fileupload.disk.DiskFileItem;
import org.joda.time.DateTimeFieldType;

public class AttachmentBean implements IssueAttachmentStub {
  private Long created;
  private Entity permittedGroup;
  private Entity author;
  private DiskFileItem file;
  private Entity issue;
  /**
   * Created per bean, so problems from one upload never mix with another's; nothing is added to it
   * when every check in parse passes.
   */
  private ItemReport itemReport = new ItemReport();

  public AttachmentBean() {
  }

  /**
   * Fields are assigned even when a lookup fails, so getIssue or getAuthor can hold an unresolved
   * result afterwards; only the report tells whether the bean is usable.
   */
  public void parse(String issue, String authorLogin, String group, Long created, DiskFileItem file) {
    if (issue == null || issue.length() == 0) {
      itemReport.requireField("issue");
    } else {
      this.issue = IssueImpl.fromId(issue);
      if (EntityOperations.equals(this.issue, null)) {
        itemReport.unknownValue("issue", issue);
      }
    }
    if (authorLogin == null || authorLogin.length() == 0) {
      itemReport.requireField("authorLogin");
    } else {
      author = UserImpl.findUser(authorLogin);
      if (EntityOperations.equals(author, null)) {
        itemReport.unknownValue("authorLogin", authorLogin);
      }
    }
    // The group is optional: a null or empty name leaves permittedGroup unset and adds no report
    // entry, while a name that matches no group is reported.
    if (group != null && group.length() > 0) {
      permittedGroup = UserGroupImpl.findUserGroup(group);
      if (EntityOperations.equals(permittedGroup, null)) {
        itemReport.unknownValue("group", group);
      }
    }
    this.created = created;
    // created is compared for equality with null; when that holds, the timestamp is reported as a
    // required field.
    if (DateTimeOperations.compare(created, CompareType.EQ, null, DateTimeFieldType.millisOfSecond())) {
      itemReport.requireField("created");
    }
    this.file = file;
    if (file == null) {
      itemReport.requireField("MIME attachment");
    } else {
      // A file without a name is rejected as well; a part uploaded with an empty filename is
      // reported under MIME attachment.filename.
      if (isEmpty(file.getName())) {
        itemReport.requireField("MIME attachment.filename");
      }
    }

  }

  public Long getCreated() {
    return created;
  }

  public Entity getPermittedGroup() {
    return permittedGroup;
  }

  public Entity getAuthor() {
    return author;
  }

  public DiskFileItem getFile() {
    return file;
  }

  public Entity getIssue() {
    return issue;
  }

  public ItemReport getItemReport() {
    return itemReport;
  }

  public static boolean isEmpty(String str) {
    return str == null || str.length() == 0;
  }
}
