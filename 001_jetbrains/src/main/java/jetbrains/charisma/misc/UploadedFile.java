/*
 * Immutable only in its fields: getContent returns the very array given to the constructor, so
 * changes to that array show through. The class is Serializable and is stored in the session map
 * kept by UploadedFiles.
 */
package jetbrains.charisma.misc;

import java.io.Serializable;

/**
 * A file the user uploaded in this session and has not saved yet: its name, content type and
 * content.
 */
public class UploadedFile implements Serializable {
  private final String name;
  private final String contentType;
  private final byte[] content;

  public UploadedFile(String name, String contentType, byte[] content) {
    this.name = name;
    this.contentType = contentType;
    this.content = content;
  }

  public String getName() {
    return name;
  }

  public String getContentType() {
    return contentType;
  }

  public byte[] getContent() {
    return content;
  }
}
