/*
 * Holds an attachment in memory as bytes, a name and a mime type, and can turn itself back into a
 * "data:<mime>;base64,<payload>" string. It is built in one of two ways. createFromString parses a
 * data-URL style string through splitToMimeTypeAndContent and derives the name from the mime type.
 * createFromIssueAttachment reads the blob and properties of a stored attachment entity. Fields
 * never change after construction, and any parse or read failure gives null instead of an
 * instance.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.Nullable;


public class Base64Attach {
  protected static Log log = LogFactory.getLog(Base64Attach.class);
  private final byte[] content;
  private final String name;
  private final String mimeType;

  private Base64Attach(byte[] content, String name, String mimeType) {
    this.content = content;
    this.name = name;
    this.mimeType = mimeType;
  }

  public long getSize() {
    return content.length;
  }

  public String getMimeType() {
    return mimeType;
  }

  /**
   * Each call wraps the same array in a new stream, so callers can read the content repeatedly and
   * independently.
   */
  public InputStream getContent() {
    return new ByteArrayInputStream(content);
  }

  public String getName() {
    return name;
  }

  public String toBase64String() {
    String value = Base64.getEncoder().encodeToString(content);
    if (value == null) {
      return null;
    }
    String prefix = "data:";
    String separator = ";base64,";
    StringBuilder builder = new StringBuilder("data:");
    builder.append(mimeType);
    builder.append(";base64,");
    builder.append(value);
    return builder.toString();
  }

  @Nullable
  public static Base64Attach createFromString(@Nullable String base64String) {
    if (base64String == null) {
      return null;
    }
    Tuples._2<String, byte[]> data = splitToMimeTypeAndContent(base64String);
    if (data == null) {
      return null;
    }
    // The name comes from the mime type with every slash turned into a dot, so "image/png" gives
    // the name "image.png".
    String name = data._0().replaceAll("/", ".");
    return new Base64Attach(data._1(), name, data._0());
  }

  /**
   * Reads the whole "content" blob into memory, plus the "name" and "mimeType" properties; an
   * IOException while reading yields null instead of propagating.
   */
  public static Base64Attach createFromIssueAttachment(Entity attachment) {
    try {
      return new Base64Attach(IOUtils.toByteArray(PrimitiveAssociationSemantics.getBlob(attachment, "content")), (String) PrimitiveAssociationSemantics.get(attachment, "name", String.class, null), (String) PrimitiveAssociationSemantics.get(attachment, "mimeType", String.class, null));
    } catch (IOException exception) {
      return null;
    }
  }

  @Nullable
  private static Tuples._2<String, byte[]> splitToMimeTypeAndContent(String base64) {
    // Splits on every comma; fewer than two parts means no header/payload separator, which is
    // logged and gives null.
    String[] splittedData = base64.split(",");
    if (splittedData.length < 2) {
      if (log.isErrorEnabled()) {
        log.error("Incorrect format of base64 string");
      }
      return null;
    }
    // Only the first part (header) and the last part (payload) are used, e.g. header
    // "data:image/png;base64" loses "data:" and then everything from the last ';' on, leaving
    // "image/png".
    String mimeType = splittedData[0].startsWith("data:") ? splittedData[0].substring(5) : splittedData[0];
    int cutIndex = mimeType.lastIndexOf(';');
    if (cutIndex > -1) {
      mimeType = mimeType.substring(0, cutIndex);
    }
    try {
      // The MIME decoder skips line breaks in the payload; a malformed payload throws
      // IllegalArgumentException, which is logged and turned into null.
      return MultiTuple.from(mimeType, Base64.getMimeDecoder().decode(splittedData[splittedData.length - 1]));
    } catch (IllegalArgumentException ex) {
      if (log.isErrorEnabled()) {
        log.error("Can not decode base64 to blob", ex);
      }
      return null;
    }
  }
}
