/*
 * Abstract with no members; only its subclasses, such as RemoteUser, can be instantiated.
 */
package jetbrains.charisma.jira.client.soap;

/**
 * Base of the SOAP beans a permission can be granted to: users, groups and project roles.
 */
public abstract class RemoteEntity {
  public RemoteEntity() {
  }
}
