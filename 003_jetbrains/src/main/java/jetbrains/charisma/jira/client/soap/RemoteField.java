/*
 * Adds nothing to RemoteNamedObject; its id and name are inherited.
 */
package jetbrains.charisma.jira.client.soap;

/**
 * SOAP bean of a JIRA field.
 */
public class RemoteField extends RemoteNamedObject {
  public RemoteField() {
  }
}
