/*
 * Pairs a file on disk with the name it is uploaded under, which also sets its guessed MIME type.
 */
package jetbrains.mps.webr.client.runtime;

import java.io.File;

public class FileValue {
  public final File file;
  public final String name;

  public FileValue(String name, File file) {
    this.name = name;
    this.file = file;
  }
}
