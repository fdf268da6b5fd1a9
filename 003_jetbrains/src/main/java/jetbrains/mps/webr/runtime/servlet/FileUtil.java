/*
 * Existence checks that return false for a null argument instead of throwing.
 */
package jetbrains.mps.webr.runtime.servlet;

import java.io.File;

public final class FileUtil {

  private FileUtil() {
  }

  public static boolean exists(File file) {
    return file != null && file.exists();
  }

  public static boolean exists(ResourceWrapper wrapper) {
    // A wrapper with no backing file, such as one read from an archive, reports true.
    return wrapper != null && wrapper.exists();
  }
}
