// Stand-in for the entity store library: raw bytes of a property value.
package jetbrains.exodus.database;

public interface ByteIterable {
  byte[] getBytesUnsafe();

  int getLength();
}
