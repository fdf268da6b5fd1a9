/*
 * Declares the operations a web server manager offers (memory query, ping, garbage collection,
 * logger control, stop, kill and reloads), plus the port range and handshake strings that client
 * and server share.
 */
package jetbrains.mps.webr.webServer.runtime.client;

import java.util.Map;
import java.util.Set;

public interface IWebServerManager {

  @SuppressWarnings("unused")
  public static final String NAME = "WebServerManager";

  /**
   * Inclusive bounds, so ManagerClient scans 21 ports, 2000 through 2020.
   */
  @SuppressWarnings("unused")
  public static final int START_PORT = 2000;

  @SuppressWarnings("unused")
  public static final int END_PORT = 2020;

  @SuppressWarnings("unused")
  String HANDSHAKE_REQUEST = "Are you web server manager?";

  @SuppressWarnings("unused")
  String HANDSHAKE_RESPONSE = "Yes, I'm web server manager.";

  MemoryUsage getMemory();
  boolean ping();
  void collectGarbage();
  @SuppressWarnings("unused")
  Set<String> getActiveLoggers();
  void setDeniedLoggers(Set<String> hashSet);
  void stop();
  void kill();
  void reload();
  void reload(Map<String, String> packageName2OutputPath);
}
