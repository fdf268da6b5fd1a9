/*
 * Operations a running web server exposes for remote control, plus the local port range and the
 * handshake strings that client and server exchange before every call.
 */
package jetbrains.mps.webr.webServer.runtime.remote;

import java.util.Set;

public interface IWebServerManager {
  final static String NAME = "WebServerManager";
  final static int START_PORT = 2000;
  final static int END_PORT = 2020;

  final static String HANDSHAKE_REQUEST = "Are you web server manager?";
  final static String HANDSHAKE_RESPONSE = "Yes, I'm web server manager.";

  MemoryUsage getMemory();

  void collectGarbage();

  Set<String> getActiveLoggers();

  void setDeniedLoggers(Set<String> loggers);

  void stop();

  void kill();

  void reload();
}
