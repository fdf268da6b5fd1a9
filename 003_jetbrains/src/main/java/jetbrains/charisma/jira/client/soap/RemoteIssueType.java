/*
 * Adds a description string to the inherited id and name; RemoteIssue.getType() holds the id of
 * one of these.
 */
package jetbrains.charisma.jira.client.soap;

/**
 * SOAP bean of a JIRA issue type.
 */
public class RemoteIssueType extends RemoteNamedObject {
  private String description;

  public RemoteIssueType() {
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }
}
