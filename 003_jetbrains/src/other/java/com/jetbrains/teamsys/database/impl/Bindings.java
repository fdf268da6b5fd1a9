/*
 * Converts the entity store's keys and values to and from Berkeley DB JE DatabaseEntry buffers.
 * Each record type gets one shared binding: entryToX decodes into a new object, and xToEntry
 * encodes into a fresh entry. The variable-length int and long formats defined here are what
 * CompressedInt, CompressedLong, EntityIdBinding and LinkValue write. comparableArrayToEntry joins
 * several encoded values into a single entry.
 */
package com.jetbrains.teamsys.database.impl;

import jetbrains.exodus.core.util.LightByteArrayOutputStream;
import jetbrains.exodus.entitystore.Entity;
import com.sleepycat.bind.tuple.TupleBase;
import com.sleepycat.bind.tuple.TupleInput;
import com.sleepycat.bind.tuple.TupleOutput;
import com.sleepycat.je.DatabaseEntry;
import com.sleepycat.util.UtfOps;

import java.io.UnsupportedEncodingException;
import java.security.InvalidParameterException;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Bindings {
  /**
   * Naming the charset as a string makes getBytes declare UnsupportedEncodingException, hence
   * sequenceNameToEntry's throws clause.
   */
  @NonNls private static final String UTF8 = "UTF-8";

  private static final PropertyKey _propertyKeyBinding = new PropertyKey();
  private static final PropertyValue _propertyValueBinding = new PropertyValue();
  private static final EntityIdBinding _entityIdBinding = new EntityIdBinding();
  private static final LinkValue _linkValueBinding = new LinkValue();
  private static final PropertyHistoryKey _propertyHistoryKeyBinding = new PropertyHistoryKey();
  private static final CompressedInt _compressedIntBinding = new CompressedInt();
  private static final CompressedLong _compressedLongBinding = new CompressedLong();

  private Bindings() {
  }

  public static PropertyValue getPropertyValueBinding() {
    return _propertyValueBinding;
  }

  /**
   * The result is the UTF bytes plus one zero byte, with no length prefix, so "ab" takes 3 bytes.
   * An empty string skips the copy step and yields just the zero byte.
   */
  public static DatabaseEntry stringToEntry(@NotNull String val) {
    final TupleOutput output;

    final char[] chars = val.toCharArray();
    // This is a byte count, not a char count: "é" is one char but gives strLen 2.
    final int strLen = UtfOps.getByteLength(chars);

    // Allocate space for the string bytes and one extra byte on the end.
    // The extra byte on the end saves a data array copy when this output
    // is wrapped in a DatabaseEntry.
    output = new TupleOutput(new byte[strLen + 1]);

    // Do not write the length for this low level Java UTF format.
    // Write the String characters as a UTF-8 byte array.
    if (chars.length > 0) {
      // makeSpace is called to initialize the buffer.
      output.makeSpace(strLen);
      UtfOps.charsToBytes(chars, 0, output.getBufferBytes(), output
        .getBufferLength(), chars.length);
      // addSize must be called to update the buffer offset and length.
      output.addSize(strLen);
    }

    // Add termination byte at length.
    // This does not increase the size -- the extra byte was allocated
    // above.
    output.writeFast(0);

    final DatabaseEntry entry = new DatabaseEntry();
    TupleBase.outputToEntry(output, entry);
    return entry;
  }

  public static PropertyKey entryToPropertyKey(@NotNull DatabaseEntry entry) {
    return (PropertyKey) _propertyKeyBinding.entryToObject(entry);
  }

  public static DatabaseEntry propertyKeyToEntry(@NotNull PropertyKey property) {
    final DatabaseEntry entry = new DatabaseEntry();
    _propertyKeyBinding.objectToEntry(property, entry);
    return entry;
  }

  public static PropertyHistoryKey entryToPropertyHistoryKey(@NotNull DatabaseEntry entry) {
    return (PropertyHistoryKey) _propertyHistoryKeyBinding.entryToObject(entry);
  }

  public static DatabaseEntry propertyHistoryKeyToEntry(@NotNull final PropertyHistoryKey property) {
    final DatabaseEntry entry = new DatabaseEntry();
    _propertyHistoryKeyBinding.objectToEntry(property, entry);
    return entry;
  }

  public static PropertyValue entryToPropertyValue(@NotNull DatabaseEntry entry) {
    return (PropertyValue) _propertyValueBinding.entryToObject(entry);
  }

  /**
   * The PropertyType tag is chosen from the runtime class, tested in this order. Any other
   * Comparable, such as a Character, throws InvalidParameterException. Strings are kept as given,
   * without lowercasing.
   */
  public static PropertyValue objectToPropertyValue(@NotNull final Comparable value) {
    final PropertyValue prop;
    if (value instanceof Integer) {
      prop = new PropertyValue(PropertyValue.PropertyType.Int, value);
    } else if (value instanceof Long) {
      prop = new PropertyValue(PropertyValue.PropertyType.Long, value);
    } else if (value instanceof String) {
      prop = new PropertyValue(PropertyValue.PropertyType.String, value);
    } else if (value instanceof Double) {
      prop = new PropertyValue(PropertyValue.PropertyType.Double, value);
    } else if (value instanceof Byte) {
      prop = new PropertyValue(PropertyValue.PropertyType.Byte, value);
    } else if (value instanceof Boolean) {
      prop = new PropertyValue(PropertyValue.PropertyType.Boolean, value);
    } else if (value instanceof Short) {
      prop = new PropertyValue(PropertyValue.PropertyType.Short, value);
    } else if (value instanceof Float) {
      prop = new PropertyValue(PropertyValue.PropertyType.Float, value);
    } else {
      throw new InvalidParameterException("Unsupported property type: " + value.getClass());
    }
    return prop;
  }

  public static DatabaseEntry propertyValueToEntry(@NotNull final PropertyValue value) {
    final DatabaseEntry entry = new DatabaseEntry();
    _propertyValueBinding.objectToEntry(value, entry);
    return entry;
  }

  public static EntityIdBinding entryToEntityIdBinding(@NotNull DatabaseEntry entry) {
    return (EntityIdBinding) _entityIdBinding.entryToObject(entry);
  }

  public static DatabaseEntry entityIdBindingToEntry(@NotNull EntityIdBinding entityId) {
    final DatabaseEntry entry = new DatabaseEntry();
    _entityIdBinding.objectToEntry(entityId, entry);
    return entry;
  }

  public static LinkValue entryToLinkValue(@NotNull DatabaseEntry entry) {
    return (LinkValue) _linkValueBinding.entryToObject(entry);
  }

  public static DatabaseEntry linkValueToEntry(@NotNull final LinkValue value) {
    final DatabaseEntry entry = new DatabaseEntry();
    _linkValueBinding.objectToEntry(value, entry);
    return entry;
  }

  /**
   * The entry holds exactly the UTF-8 bytes, with no terminating zero byte as stringToEntry adds.
   */
  public static DatabaseEntry sequenceNameToEntry(@NotNull final String sequenceName) throws UnsupportedEncodingException {
    return new DatabaseEntry(sequenceName.getBytes(UTF8));
  }

  public static int entryToCompressedInt(@NotNull DatabaseEntry entry) {
    return ((CompressedInt) _compressedIntBinding.entryToObject(entry)).getInt();
  }

  public static DatabaseEntry compressedIntToEntry(int value) {
    final DatabaseEntry entry = new DatabaseEntry();
    _compressedIntBinding.objectToEntry(new CompressedInt(value), entry);
    return entry;
  }

  public static long entryToCompressedLong(@NotNull DatabaseEntry entry) {
    return ((CompressedLong) _compressedLongBinding.entryToObject(entry)).getLong();
  }

  public static DatabaseEntry compressedLongToEntry(long value) {
    final DatabaseEntry entry = new DatabaseEntry();
    _compressedLongBinding.objectToEntry(new CompressedLong(value), entry);
    return entry;
  }

  /**
   * Element encodings are concatenated with no count or separator. An Entity contributes its
   * compressed type id and local id; anything else goes through toLowerCase and then
   * objectToPropertyValue. An empty array gives an empty entry.
   */
  public static DatabaseEntry comparableArrayToEntry(@NotNull Comparable[] array) {
    final LightByteArrayOutputStream out = new LightByteArrayOutputStream();
    for (Comparable comparable : array) {
      final DatabaseEntry entry;
      if (comparable instanceof Entity) {
        entry = Bindings.entityIdBindingToEntry(new EntityIdBinding(((Entity) comparable).getId()));
      } else {
        entry = Bindings.propertyValueToEntry(Bindings.objectToPropertyValue(toLowerCase(comparable)));
      }
      out.write(entry.getData(), entry.getOffset(), entry.getSize());
    }
    TupleOutput tupleOutput = new TupleOutput(out.toByteArray());
    // The wrapped buffer starts out empty to TupleOutput; addSize marks the copied bytes as
    // written, or outputToEntry would yield nothing.
    tupleOutput.addSize(out.size());
    final DatabaseEntry entry = new DatabaseEntry();
    TupleBase.outputToEntry(tupleOutput, entry);
    return entry;
  }

  /**
   * The low 5 bits of the first byte are the value's top bits, and the following bytes come most
   * significant first. First byte 33 followed by 0x2C gives result 1 and bytelen 1, then (1 << 8)
   * + 44 = 300.
   */
  public static int readCompressedInt(@NotNull TupleInput tupleInput) {
    // number of extra bytes (besides the first) is kept in the upper 3 bits of the first byte
    int firstByte = tupleInput.readUnsignedByte();
    int result = firstByte & 0x1F;
    int bytelen = firstByte >> 5;
    while (bytelen-- > 0) {
      result = (result << 8) + tupleInput.readUnsignedByte();
    }
    return result;
  }

  /**
   * Writes a header whose upper 3 bits count the bytes that follow. For 300 = 0x012C: bytes =
   * [0x2C, 0x01, 0, 0] and bytelen 2; the top byte 0x01 is below 0x20, so it folds into the
   * header, giving 33 and then 0x2C. 0 is written as the single byte 0. A negative value keeps all
   * four bytes, and since its top byte is at least 0x80 it takes five bytes.
   */
  public static void writeCompressedInt(@NotNull TupleOutput tupleOutput, int _int) {
    // a small upper byte is packed into the lower bits of the first byte
    int[] bytes = new int[4];
    for (int i = 0; i < 4; i += 1) {
      bytes[i] = _int & 0xFF;
      _int >>= 8;
    }
    int bytelen = 4;
    while (bytelen > 0 && bytes[bytelen - 1] == 0) {
      bytelen -= 1;
    }
    int firstByte = (bytelen << 5);
    // Folding applies only when the top byte fits in 5 bits, so 32 is written as header 32
    // followed by 0x20.
    if (bytelen > 0 && (bytes[bytelen - 1] < 0x20)) {
      firstByte = (((firstByte >> 5) - 1) << 5) + bytes[bytelen - 1];
      bytelen -= 1;
    }
    tupleOutput.writeUnsignedByte(firstByte);
    while (bytelen-- > 0) {
      tupleOutput.writeUnsignedByte(bytes[bytelen]);
    }
  }

  /**
   * Same scheme with a 4-bit count and 4 value bits: header 26 followed by 0xFF gives 10, then 10
   * * 256 + 255 = 2815.
   */
  public static long readCompressedLong(@NotNull TupleInput tupleInput) {
    // store # of extra bytes (besides the first) in the first 4 bits
    int firstByte = tupleInput.readUnsignedByte();
    long result = firstByte & 0xF;
    int bytelen = firstByte >> 4;
    while (bytelen-- > 0) {
      result = (result << 8) + tupleInput.readUnsignedByte();
    }
    return result;
  }

  /**
   * For 2815 = 0x0AFF: bytelen is 2, and the top byte 0x0A is below 0x10, so it folds in, giving
   * 26 then 0xFF. A negative value needs nine bytes.
   */
  public static void writeCompressedLong(@NotNull TupleOutput tupleOutput, long _long) {
    // a small upper byte is packed into the lower bits of the first byte
    int[] bytes = new int[8];
    for (int i = 0; i < 8; i += 1) {
      bytes[i] = (int) (_long & 0xFF);
      _long >>= 8;
    }
    int bytelen = 8;
    while (bytelen > 0 && bytes[bytelen - 1] == 0) {
      bytelen -= 1;
    }
    int firstByte = (bytelen << 4);
    if (bytelen > 0 && (bytes[bytelen - 1] < 0x10)) {
      firstByte = (((firstByte >> 4) - 1) << 4) + bytes[bytelen - 1];
      bytelen -= 1;
    }
    tupleOutput.writeUnsignedByte(firstByte);
    while (bytelen-- > 0) {
      tupleOutput.writeUnsignedByte(bytes[bytelen]);
    }
  }

  /**
   * Null and non-String values are returned unchanged. String.toLowerCase() uses the default
   * locale, so "ABC" and "abc" encode identically.
   */
  public static Comparable toLowerCase(@Nullable Comparable value) {
    if (!(value instanceof String)) {
      return value;
    }
    // to lower case
    return ((String) value).toLowerCase();
  }
}
