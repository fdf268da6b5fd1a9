// Stand-in for the sign-in server's client library: "data:" URIs (RFC 2397) with Base64 content, used for icons and logos.
package com.intellij.hub.core.data.uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

public class DataURI {
  private static final String PREFIX = "data:";
  private static final String BASE64 = ";base64";

  private final String mimeType;
  private final byte[] content;

  /**
   * Parses a "data:<mime type>;base64,<content>" URI; throws IllegalArgumentException for any other form.
   */
  public DataURI(String dataURI) {
    if (dataURI == null || !dataURI.startsWith(PREFIX)) {
      throw new IllegalArgumentException("Not a data URI");
    }
    int comma = dataURI.indexOf(',');
    if (comma < 0) {
      throw new IllegalArgumentException("Data URI has no content");
    }
    String header = dataURI.substring(PREFIX.length(), comma);
    if (!header.endsWith(BASE64)) {
      throw new IllegalArgumentException("Only Base64 data URIs are supported");
    }
    String type = header.substring(0, header.length() - BASE64.length());
    this.mimeType = type.length() == 0 ? "text/plain" : type;
    this.content = Base64.getDecoder().decode(dataURI.substring(comma + 1).trim());
  }

  public DataURI(String mimeType, byte[] content) {
    this.mimeType = mimeType;
    this.content = content;
  }

  public DataURI(String mimeType, InputStream content) throws IOException {
    this(mimeType, read(content));
  }

  public String getMimeType() {
    return mimeType;
  }

  public byte[] getContent() {
    return content;
  }

  public String getDataURI() {
    return PREFIX + mimeType + BASE64 + "," + Base64.getEncoder().encodeToString(content);
  }

  private static byte[] read(InputStream in) throws IOException {
    if (in == null) {
      throw new IOException("No content");
    }
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      for (int n; (n = in.read(buffer)) > 0; ) {
        out.write(buffer, 0, n);
      }
      return out.toByteArray();
    } finally {
      in.close();
    }
  }
}
