/*
 * Decodes a Base64 value, taken as US-ASCII bytes, into text using the platform default charset.
 */
package jetbrains.mps.webr.userManagement.runtime;

import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.binary.Base64;

class DecodeUtil {
  static String decode(String value) {
    try {
      byte[] decodedBytes = Base64.decodeBase64(value.getBytes("US-ASCII"));
      return new String(decodedBytes);
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }
}
