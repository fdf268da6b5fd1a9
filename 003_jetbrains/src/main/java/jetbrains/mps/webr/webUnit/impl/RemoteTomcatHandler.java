/*
 * Points tests at a server that is already running: it supplies only the configured base URL, and
 * start and stop do nothing.
 */
package jetbrains.mps.webr.webUnit.impl;

import jetbrains.mps.webr.webUnit.TomcatHandler;

public class RemoteTomcatHandler implements TomcatHandler {
  private String myBaseUrl;

  public String getBaseUrl() {
    return myBaseUrl;
  }

  public void setBaseUrl(String baseUrl) {
    myBaseUrl = baseUrl;
  }

  public void start() {

  }

  public void stop()  {

  }

}
