/*
 * Adds no state; lets callers catch bad-input faults apart from login failures.
 */
package jetbrains.charisma.jira.client.soap;

/**
 * Fault of the JIRA SOAP service for invalid data sent to it.
 */
public class RemoteValidationException extends RemoteException {
  public RemoteValidationException() {
  }
}
