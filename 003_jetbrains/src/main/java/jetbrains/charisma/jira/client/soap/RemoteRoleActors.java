/*
 * Declares no fields, so an instance carries no actor data.
 */
package jetbrains.charisma.jira.client.soap;

/**
 * SOAP bean of the default actors of a project role.
 */
public class RemoteRoleActors {
  public RemoteRoleActors() {
  }
}
