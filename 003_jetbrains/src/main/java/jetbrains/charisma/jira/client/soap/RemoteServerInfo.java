/*
 * Declares no fields, so an instance carries no server data.
 */
package jetbrains.charisma.jira.client.soap;

/**
 * SOAP bean of the JIRA server information.
 */
public class RemoteServerInfo {
  public RemoteServerInfo() {
  }
}
