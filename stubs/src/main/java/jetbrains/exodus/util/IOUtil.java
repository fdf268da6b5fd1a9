// Stand-in for the entity store library: file helpers.
package jetbrains.exodus.util;

import java.io.DataOutput;
import java.io.File;
import java.io.IOException;

public class IOUtil {
  private IOUtil() {
  }

  /**
   * Total size of the files in the directory whose names end with the suffix (recursing into
   * subdirectories when asked).
   */
  public static long getDirectorySize(File dir, String suffix, boolean recursive) {
    long result = 0;
    File[] files = dir.listFiles();
    if (files != null) {
      for (File file : files) {
        if (file.isDirectory()) {
          if (recursive) {
            result += getDirectorySize(file, suffix, true);
          }
        } else if (file.getName().endsWith(suffix)) {
          result += file.length();
        }
      }
    }
    return result;
  }

  /**
   * Writes a string of any length: its UTF-8 byte count, then the bytes.
   */
  public static void writeUTF(DataOutput output, String value) throws IOException {
    byte[] bytes = value.getBytes("UTF-8");
    output.writeInt(bytes.length);
    output.write(bytes);
  }
}
