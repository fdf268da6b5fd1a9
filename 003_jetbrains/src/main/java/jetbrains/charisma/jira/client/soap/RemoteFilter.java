/*
 * Declares no fields, so an instance carries no filter data.
 */
package jetbrains.charisma.jira.client.soap;

/**
 * SOAP bean of a saved JIRA filter.
 */
public class RemoteFilter {
  public RemoteFilter() {
  }
}
