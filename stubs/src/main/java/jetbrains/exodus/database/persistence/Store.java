// Stand-in for the entity store library: a named key-value store of an environment, kept in one file (written on each change).
package jetbrains.exodus.database.persistence;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import jetbrains.exodus.core.util.HexUtil;
import jetbrains.exodus.database.ByteIterable;
import jetbrains.exodus.database.impl.Bindings;
import jetbrains.exodus.exceptions.ExodusException;

public class Store {
  private final String name;
  private final File file;
  private final Properties entries = new Properties();

  Store(String name, File file) {
    this.name = name;
    this.file = file;
    if (file.exists()) {
      try {
        InputStream in = new FileInputStream(file);
        try {
          entries.load(in);
        } finally {
          in.close();
        }
      } catch (IOException e) {
        throw new ExodusException("Can't read store " + name, e);
      }
    }
  }

  public String getName() {
    return name;
  }

  private static String key(ByteIterable key) {
    return HexUtil.byteArrayToString(Bindings.toBytes(key));
  }

  public synchronized ByteIterable get(Transaction txn, ByteIterable key) {
    String value = entries.getProperty(key(key));
    return value == null ? null : Bindings.bytesToEntry(HexUtil.stringToByteArray(value));
  }

  /**
   * Writes the whole file at once rather than at commit, and replaces any earlier value for the
   * key even when the store was opened WITH_DUPLICATES; in the library such a store keeps several
   * values per key.
   */
  public synchronized void put(Transaction txn, ByteIterable key, ByteIterable value) {
    entries.setProperty(key(key), HexUtil.byteArrayToString(Bindings.toBytes(value)));
    save();
  }

  public synchronized boolean delete(Transaction txn, ByteIterable key) {
    boolean result = entries.remove(key(key)) != null;
    save();
    return result;
  }

  private void save() {
    try {
      OutputStream out = new FileOutputStream(file);
      try {
        entries.store(out, name);
      } finally {
        out.close();
      }
    } catch (IOException e) {
      throw new ExodusException("Can't write store " + name, e);
    }
  }

  public void close() {
  }
}
