/*
 * Provides the single-id encoder and decoder plus three loops over them: writing a sequence of
 * longs, writing entities' local ids, and copying a stream minus one id. Each loop allocates one
 * 9-byte scratch buffer and reuses it for every id.
 */
package jetbrains.charisma.misc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jetbrains.exodus.entitystore.Entity;

/**
 * Writes and reads sequences of local entity ids as variable-length quantities: 7 bits a byte,
 * most significant group first, the high bit set on every byte but the last. An id takes at most
 * 9 bytes.
 */
public class EntityIdsSerializer {
  private static final int MAX_BYTES = 9;

  private EntityIdsSerializer() {
  }

  /**
   * buf is scratch space of at least 9 bytes.
   */
  public static void serializeId(long id, OutputStream out, byte[] buf) throws IOException {
    if (id < 0) {
      throw new IllegalArgumentException("Negative id " + id);
    }
    // Bytes are filled from the end of buf backwards, lowest group first. For 300 the last byte is
    // 0x2C (300 & 0x7F = 44); after shifting to 2, the byte before it is 0x82, so 0x82 0x2C is
    // written. Zero writes the single byte 0.
    int pos = buf.length;
    buf[--pos] = (byte) (id & 0x7F);
    id >>>= 7;
    while (id != 0) {
      buf[--pos] = (byte) ((id & 0x7F) | 0x80);
      id >>>= 7;
    }
    out.write(buf, pos, buf.length - pos);
  }

  /**
   * The next id, or -1 at the end of the stream.
   */
  public static long deserializeId(InputStream in) throws IOException {
    long result = 0;
    int b = in.read();
    if (b == -1) {
      return -1;
    }
    int count = 1;
    while ((b & 0x80) != 0) {
      result = (result << 7) | (b & 0x7F);
      b = in.read();
      // A stream that ends in the middle of an id, or that runs past 9 bytes, is treated as
      // broken. Reading 0x82 and then 0x2C gives (2 << 7) | 44 = 300.
      if (b == -1 || ++count > MAX_BYTES) {
        throw new IOException("Broken id sequence");
      }
    }
    return (result << 7) | b;
  }

  public static void vLQSerializedIdSequence(Iterable<Long> ids, OutputStream out) throws IOException {
    byte[] buf = new byte[MAX_BYTES];
    for (Long id : ids) {
      serializeId(id, out, buf);
    }
  }

  /**
   * Writes the local ids of the entities in order.
   */
  public static void serialize1(Iterable<Entity> entities, OutputStream out) throws IOException {
    byte[] buf = new byte[MAX_BYTES];
    for (Entity entity : entities) {
      serializeId(entity.getId().getLocalId(), out, buf);
    }
  }

  /**
   * Copies the sequence, leaving the given id out so that it falls back to the default order.
   */
  public static void resetOrder(long id, InputStream in, OutputStream out) throws IOException {
    byte[] buf = new byte[MAX_BYTES];
    long next;
    while ((next = deserializeId(in)) != -1) {
      // Every occurrence of the id is dropped, and the other ids keep their order.
      if (next != id) {
        serializeId(next, out, buf);
      }
    }
  }
}
