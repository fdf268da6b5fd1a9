/*
 * Read-only view of one comment to import: author, text and timestamps.
 */
package jetbrains.charisma.admin;

import jetbrains.exodus.entitystore.Entity;

public interface IssueCommentStub {
  public Entity getAuthor();

  public String getText();

  public Long getCreated();

  public Long getUpdated();
}
