package jetbrains.mps.webr.webUnit.impl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import jetbrains.mps.webr.webUnit.TomcatHandler;
import jetbrains.mps.webr.webUnit.tomcat.TomcatManager;

import org.apache.commons.io.FilenameUtils;

public class LocalTomcatHandler implements TomcatHandler {
  private int myPort;
  private TomcatManager myTomcatManager;

  public void setPort(int port) {
    myPort = port;
  }

  public void setTomcatManager(TomcatManager tomcatManager) {
    myTomcatManager = tomcatManager;
  }

  public String getBaseUrl() {
    try {
      String context = FilenameUtils.getBaseName(getDeployWar().getPath());
      return "http://localhost:" + myPort + "/" + context;
    } catch (FileNotFoundException e) {
      throw new RuntimeException(e);
    }
  }

  public void start() throws IOException {
    File webArchive = getDeployWar();

    myTomcatManager.deloyWebArchive(webArchive);
    myTomcatManager.startTomcat();
  }

  public void stop() {
    myTomcatManager.stopTomcat();
  }

  /**
   * If the property is unset this throws NullPointerException, and if the file is missing it
   * throws FileNotFoundException, which getBaseUrl rethrows unchecked.
   */
  private File getDeployWar() throws FileNotFoundException {
    String pathname = System.getProperty("deploy.war");
    if (pathname == null) {
      throw new NullPointerException("deploy.war system property is undefined");
    }
    File webArchive = new File(pathname);
    if (!webArchive.exists()) {
      throw new FileNotFoundException("Web archive " + pathname + " was not found");
    }
    return webArchive;
  }

}
