/*
 * Adds nothing to RemoteNamedObject; RemoteIssue.getPriority() holds such an id.
 */
package jetbrains.charisma.jira.client.soap;

/**
 * SOAP bean of a JIRA priority.
 */
public class RemotePriority extends RemoteNamedObject {
  public RemotePriority() {
  }
}
