/*
 * Adds no state; lets callers catch login failures apart from other service faults.
 */
package jetbrains.charisma.jira.client.soap;

/**
 * Fault of the JIRA SOAP service for a wrong login, password or token.
 */
public class RemoteAuthenticationException extends RemoteException {
  public RemoteAuthenticationException() {
  }
}
