/*
 * Adds nothing to RemoteNamedObject; RemoteIssue.getStatus() holds such an id.
 */
package jetbrains.charisma.jira.client.soap;

/**
 * SOAP bean of a JIRA issue status.
 */
public class RemoteStatus extends RemoteNamedObject {
  public RemoteStatus() {
  }
}
