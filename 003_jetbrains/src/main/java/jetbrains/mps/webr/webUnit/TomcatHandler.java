/*
 * Contract for the server a web test runs against: start, stop and base URL.
 */
package jetbrains.mps.webr.webUnit;

import java.io.IOException;

public interface TomcatHandler {

  String getBaseUrl();

  public void start() throws IOException;

  public void stop();
}
