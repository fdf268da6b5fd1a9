/*
 * Holds one comment's id, author, body, visibility group and creation time as a mutable bean with
 * a no-argument constructor and one getter and setter per field; nothing is validated.
 */
package jetbrains.charisma.jira.client.soap;

import java.util.Calendar;

/**
 * SOAP bean of a JIRA issue comment; groupLevel names the group allowed to see it.
 */
public class RemoteComment {
  private String id;
  private String author;
  private String body;
  private String groupLevel;
  /**
   * The getter hands out the stored Calendar itself, so changing it changes this bean.
   */
  private Calendar created;

  public RemoteComment() {
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getAuthor() {
    return author;
  }

  public void setAuthor(String author) {
    this.author = author;
  }

  public String getBody() {
    return body;
  }

  public void setBody(String body) {
    this.body = body;
  }

  public String getGroupLevel() {
    return groupLevel;
  }

  public void setGroupLevel(String groupLevel) {
    this.groupLevel = groupLevel;
  }

  public Calendar getCreated() {
    return created;
  }

  public void setCreated(Calendar created) {
    this.created = created;
  }
}
