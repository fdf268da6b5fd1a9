// Stand-in for the entity store library: turns values into raw bytes and back.
package jetbrains.exodus.database.impl;

import java.io.UnsupportedEncodingException;
import jetbrains.exodus.database.ByteIterable;
import jetbrains.exodus.exceptions.ExodusException;

public class Bindings {
  private Bindings() {
  }

  public static ByteIterable bytesToEntry(final byte[] bytes) {
    return new ByteIterable() {
      public byte[] getBytesUnsafe() {
        return bytes;
      }

      public int getLength() {
        return bytes.length;
      }
    };
  }

  public static byte[] toBytes(ByteIterable entry) {
    byte[] bytes = entry.getBytesUnsafe();
    if (bytes.length == entry.getLength()) {
      return bytes;
    }
    byte[] result = new byte[entry.getLength()];
    System.arraycopy(bytes, 0, result, 0, result.length);
    return result;
  }

  public static ByteIterable stringToEntry(String value) {
    try {
      return bytesToEntry(value.getBytes("UTF-8"));
    } catch (UnsupportedEncodingException e) {
      throw new ExodusException(e);
    }
  }
}
