/*
 * Adds no fields; extending AxisFault lets Axis raise it as a SOAP fault.
 */
package jetbrains.charisma.jira.client.soap;

import org.apache.axis.AxisFault;

/**
 * Fault of the JIRA SOAP service. As a SOAP fault it is a java.rmi.RemoteException too.
 */
public class RemoteException extends AxisFault {
  public RemoteException() {
  }
}
