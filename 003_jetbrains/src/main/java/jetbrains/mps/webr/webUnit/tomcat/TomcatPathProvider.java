/*
 * Supplies the Java home, server home and launcher script locations used to start the server.
 */
package jetbrains.mps.webr.webUnit.tomcat;

import java.io.File;

public interface TomcatPathProvider {

  public File getJavaHome();

  public File getTomcatHome();

  public File getTomcatExecutable();

}
