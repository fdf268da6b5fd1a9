/*
 * Checks the parameters of one attachment upload and resolves the issue, author and optional group
 * to entities. Each missing or unknown input is recorded in this bean's own ItemReport. Every
 * check runs regardless of earlier failures, so one call can report several problems. The getters
 * then expose the resolved values for the import.
 */
package jetbrains.youtrack.restImport;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.admin.IssueAttachmentStub;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.UserGroupImpl;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;

import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTimeFieldType;

public class AttachmentBean implements IssueAttachmentStub {
  private Long created;
  private Entity permittedGroup;
  private Entity author;
  private DiskFileItem file;
  private Entity issue;
  private ItemReport itemReport = new ItemReport();

  public AttachmentBean() {
  }

  /**
   * group may be empty and is then left unset; issue, authorLogin, created and the uploaded file
   * are required.
   */
  public void parse(String issue, String authorLogin, String group, Long created, DiskFileItem file) {
    if (StringUtils.isEmpty(issue)) {
      itemReport.requireField("issue");
    } else {
      this.issue = IssueImpl.fromId(issue);
      // A lookup that finds nothing leaves the field holding that result and reports the raw input
      // string as an unknown value; the same pattern repeats for the author and the group.
      if (EntityOperations.equals(this.issue, null)) {
        itemReport.unknownValue("issue", issue);
      }
    }

    if (StringUtils.isEmpty(authorLogin)) {
      itemReport.requireField("authorLogin");
    } else {
      this.author = UserImpl.findUser(authorLogin);
      if (EntityOperations.equals(this.author, null)) {
        itemReport.unknownValue("authorLogin", authorLogin);
      }
    }

    if (StringUtils.isNotEmpty(group)) {
      this.permittedGroup = UserGroupImpl.findUserGroup(group);
      if (EntityOperations.equals(this.permittedGroup, null)) {
        itemReport.unknownValue("group", group);
      }
    }

    this.created = created;
    // created is stored before this check, so getCreated returns the raw value even when it is
    // reported as required.
    if (DateTimeOperations.compare(created, CompareType.EQ, null, DateTimeFieldType.millisOfSecond())) {
      itemReport.requireField("created");
    }

    this.file = file;
    if (file == null) {
      itemReport.requireField("MIME attachment");
    } else if (StringUtils.isEmpty(file.getName())) {
      itemReport.requireField("MIME attachment.filename");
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
}
