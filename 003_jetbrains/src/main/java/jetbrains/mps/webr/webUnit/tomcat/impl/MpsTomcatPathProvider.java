/*
 * Derives server locations from system properties. Java home is the running JVM's java.home, and
 * the server home is <mps.home>/tools/tomcat. The launcher is bin/catalina.bat when os.name starts
 * with windows (in any case), otherwise bin/catalina.sh. If mps.home is unset, the server paths
 * throw NullPointerException.
 */
package jetbrains.mps.webr.webUnit.tomcat.impl;

import java.io.File;

import jetbrains.mps.webr.webUnit.tomcat.TomcatPathProvider;

public class MpsTomcatPathProvider implements TomcatPathProvider {

  public File getJavaHome() {
    return new File(System.getProperty("java.home"));
  }

  public File getTomcatHome() {
    File tools = new File(getMpsHome(), "tools");
    return new File(tools, "tomcat");
  }

  public File getTomcatExecutable() {
    File bin = new File(getTomcatHome(), "bin");
    if (isWindows()) {
      return new File(bin, "catalina.bat");
    } else {
      return new File(bin, "catalina.sh");
    }
  }

  private boolean isWindows() {
    String os = System.getProperty("os.name").toLowerCase();
    return os.startsWith("windows");
  }

  private String getMpsHome() {
    String mpsHome = System.getProperty("mps.home");
    if (mpsHome == null) {
      throw new NullPointerException("mps.home property is undefined");
    }
    return mpsHome;
  }

}
