/*
 * Command-line entry that asks a running web server, found by ManagerClient's port scan, to stop.
 */
package jetbrains.mps.webr.webServer.runtime.remote;

import java.rmi.RemoteException;

public class WebServerStopper {
  private static int CACHED_PORT = -1;

  public static void main(final String[] args) throws RemoteException {
    IWebServerManager client = new ManagerClient();
    client.stop();
  }
}
