/*
 * Reads the session persistence directory from a system property and, as a File, creates that
 * directory with any parents when it is absent.
 */
package jetbrains.mps.webr.standalone.runtime;

import java.io.File;

public class Config {
  private static final String PERSIST_HTTP_SESSION_PATH = "jetbrains.mps.webr.persistHttpSessionPath";

  public static String getPersistHttpSessionsPath() {
    return System.getProperty(PERSIST_HTTP_SESSION_PATH);
  }

  public static File getPersistHttpSessionsPathFile() {
    // Throws NullPointerException if the property is unset.
    File jeetysession = new File(Config.getPersistHttpSessionsPath());
    if (!jeetysession.exists()) {
      jeetysession.mkdirs();
    }
    return jeetysession;
  }
}
