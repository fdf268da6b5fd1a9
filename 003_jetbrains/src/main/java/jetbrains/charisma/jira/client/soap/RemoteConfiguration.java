/*
 * Declares no fields, so an instance carries no configuration values.
 */
package jetbrains.charisma.jira.client.soap;

/**
 * SOAP bean of the JIRA server configuration.
 */
public class RemoteConfiguration {
  public RemoteConfiguration() {
  }
}
