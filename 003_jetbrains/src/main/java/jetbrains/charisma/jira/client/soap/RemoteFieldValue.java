/*
 * Declares no fields, so an instance carries no change data.
 */
package jetbrains.charisma.jira.client.soap;

/**
 * SOAP bean of a field change sent with an issue update.
 */
public class RemoteFieldValue {
  public RemoteFieldValue() {
  }
}
