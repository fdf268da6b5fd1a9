/*
 * Declares no fields, so an instance carries no actor data.
 */
package jetbrains.charisma.jira.client.soap;

/**
 * SOAP bean of the actors of a project role in one project.
 */
public class RemoteProjectRoleActors {
  public RemoteProjectRoleActors() {
  }
}
