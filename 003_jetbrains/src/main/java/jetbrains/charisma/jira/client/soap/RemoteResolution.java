/*
 * Adds nothing to RemoteNamedObject; RemoteIssue.getResolution() holds such an id.
 */
package jetbrains.charisma.jira.client.soap;

/**
 * SOAP bean of a JIRA resolution.
 */
public class RemoteResolution extends RemoteNamedObject {
  public RemoteResolution() {
  }
}
