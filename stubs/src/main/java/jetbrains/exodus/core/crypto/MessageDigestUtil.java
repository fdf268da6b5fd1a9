// Stand-in for the entity store library: hex digests of strings (UTF-8).
package jetbrains.exodus.core.crypto;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import jetbrains.exodus.core.util.HexUtil;

public class MessageDigestUtil {
  private MessageDigestUtil() {
  }

  private static String digest(String algorithm, String value) {
    try {
      return HexUtil.byteArrayToString(MessageDigest.getInstance(algorithm).digest(value.getBytes("UTF-8")));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  public static String MD5(String value) {
    return digest("MD5", value);
  }

  public static String sha1(String value) {
    return digest("SHA-1", value);
  }

  public static String sha256(String value) {
    return digest("SHA-256", value);
  }
}
