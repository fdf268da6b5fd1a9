/*
 * Declares no fields of its own; being a RemoteEntity lets a permission mapping list it.
 */
package jetbrains.charisma.jira.client.soap;

/**
 * SOAP bean of a JIRA project role.
 */
public class RemoteProjectRole extends RemoteEntity {
  public RemoteProjectRole() {
  }
}
