/*
 * Controls a server process and copies web archives into or removes them from its deployment
 * folder.
 */
package jetbrains.mps.webr.webUnit.tomcat;

import java.io.File;
import java.io.IOException;

public interface TomcatManager {

  public boolean isTomcatStarted();

  public void startTomcat();

  public void stopTomcat();

  public void deloyWebArchive(File webArchive) throws IOException;

  public void undeloyWebArchive(File webArchive) throws IOException;

}
