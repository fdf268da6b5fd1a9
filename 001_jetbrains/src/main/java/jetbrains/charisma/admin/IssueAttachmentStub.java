/*
 * Read-only view of one attachment to import: its issue, uploaded file, author, permitted group
 * and created time.
 */
package jetbrains.charisma.admin;

import jetbrains.exodus.entitystore.Entity;

import org.apache.commons.fileupload.disk.DiskFileItem;

public interface IssueAttachmentStub {
  public Entity getIssue();

  public DiskFileItem getFile();

  public Entity getAuthor();

  public Entity getPermittedGroup();

  public Long getCreated();
}
