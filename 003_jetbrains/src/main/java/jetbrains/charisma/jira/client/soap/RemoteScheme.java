/*
 * Declares no fields; RemotePermissionScheme adds the permission mappings.
 */
package jetbrains.charisma.jira.client.soap;

/**
 * SOAP bean of a JIRA scheme (notification, security or permission scheme).
 */
public class RemoteScheme {
  public RemoteScheme() {
  }
}
