// Stand-in for the entity store library: reads a string from raw bytes.
package jetbrains.exodus.database.impl.bindings;

import java.io.UnsupportedEncodingException;
import jetbrains.exodus.database.ByteIterable;
import jetbrains.exodus.database.impl.Bindings;
import jetbrains.exodus.exceptions.ExodusException;

public class StringBinding {
  private StringBinding() {
  }

  public static String entryToString(ByteIterable entry) {
    if (entry == null) {
      return null;
    }
    try {
      return new String(Bindings.toBytes(entry), "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new ExodusException(e);
    }
  }
}
