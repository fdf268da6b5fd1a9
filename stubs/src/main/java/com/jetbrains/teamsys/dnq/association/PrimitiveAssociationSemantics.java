// Stand-in for the dnq library: properties, blobs, hashed values, range bounds and sequences of entities.
package com.jetbrains.teamsys.dnq.association;

import java.util.HashMap;
import java.util.Map;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import com.jetbrains.teamsys.dnq.database.TransientSessionImpl;
import jetbrains.exodus.core.crypto.MessageDigestUtil;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;

public class PrimitiveAssociationSemantics {
  public static <T> T get(Entity e, String propertyName, T nullValue) {
    Comparable value = e == null ? null : e.getProperty(propertyName);
    return value == null ? nullValue : (T) value;
  }

  /**
   * An unset property of a primitive type (boolean, int, long, ...) reads as that type's default
   * when the caller gives no value of its own: generated code unboxes these results directly.
   */
  public static <T> T get(Object e, String propertyName, Class<T> propertyType, T nullValue) {
    Comparable value = e == null ? null : ((Entity) e).getProperty(propertyName);
    if (value == null && nullValue == null && PRIMITIVE_DEFAULTS.containsKey(propertyType)) {
      return (T) PRIMITIVE_DEFAULTS.get(propertyType);
    }
    return value == null ? nullValue : convert(value, propertyType);
  }

  private static final Map<Class<?>, Object> PRIMITIVE_DEFAULTS = new HashMap<Class<?>, Object>();

  static {
    PRIMITIVE_DEFAULTS.put(Boolean.class, Boolean.FALSE);
    PRIMITIVE_DEFAULTS.put(Integer.class, 0);
    PRIMITIVE_DEFAULTS.put(Long.class, 0L);
    PRIMITIVE_DEFAULTS.put(Short.class, (short) 0);
    PRIMITIVE_DEFAULTS.put(Byte.class, (byte) 0);
    PRIMITIVE_DEFAULTS.put(Double.class, 0.0d);
    PRIMITIVE_DEFAULTS.put(Float.class, 0.0f);
  }

  public static <E extends Entity, T> T get(E e, String propertyName, Class<T> propertyType, T nullValue) {
    return get((Object) e, propertyName, propertyType, nullValue);
  }

  public static Object getOldValue(TransientEntity e, String propertyName, Object nullValue) {
    return getOldValue(e, propertyName, Object.class, nullValue);
  }

  /**
   * An unset old value reads as get reads an unset value.
   */
  public static <T> T getOldValue(TransientEntity e, String propertyName, Class<T> propertyType, T nullValue) {
    if (e == null) {
      return nullValue;
    }
    Comparable value = e.hasChanges(propertyName) ? e.getPropertyOldValue(propertyName) : e.getProperty(propertyName);
    if (value == null && nullValue == null && PRIMITIVE_DEFAULTS.containsKey(propertyType)) {
      return (T) PRIMITIVE_DEFAULTS.get(propertyType);
    }
    return value == null ? nullValue : convert(value, propertyType);
  }

  public static Comparable set(Entity e, String propertyName, Comparable value) {
    if (value == null) {
      e.deleteProperty(propertyName);
    } else {
      e.setProperty(propertyName, value);
    }
    return value;
  }

  public static Comparable set(Entity e, String propertyName, Comparable value, Class propertyType) {
    return set(e, propertyName, value == null ? null : (Comparable) convert(value, propertyType));
  }

  /**
   * Keeps the SHA-256 hex digest of the value (null deletes it).
   */
  public static void setHashed(Entity e, String propertyName, String value) {
    set(e, propertyName, value == null ? null : MessageDigestUtil.sha256(value));
  }

  public static InputStream getBlob(Entity e, String blobName) {
    return e == null ? null : e.getBlob(blobName);
  }

  public static String getBlobAsString(Entity e, String blobName) {
    return e == null ? null : e.getBlobString(blobName);
  }

  public static long getBlobSize(Entity e, String blobName) {
    return e == null ? -1 : e.getBlobSize(blobName);
  }

  public static void setBlob(Entity e, String blobName, InputStream blob) {
    if (blob == null) {
      e.deleteBlob(blobName);
    } else {
      e.setBlob(blobName, blob);
    }
  }

  public static void setBlob(Entity e, String blobName, File file) {
    if (file == null) {
      e.deleteBlob(blobName);
    } else {
      e.setBlob(blobName, file);
    }
  }

  public static void setBlob(Entity e, String blobName, String blobString) {
    if (blobString == null) {
      e.deleteBlob(blobName);
    } else {
      e.setBlobString(blobName, blobString);
    }
  }

  public static void setBlob(Entity e, String blobName, byte[] blob) {
    setBlob(e, blobName, blob == null ? null : new ByteArrayInputStream(blob));
  }

  /**
   * Stores the text with every line break as a single '\n'.
   */
  public static void setBlobWithFixedNewlines(Entity e, String blobName, String blobString) {
    setBlob(e, blobName, blobString == null ? null : blobString.replace("\r\n", "\n").replace('\r', '\n'));
  }

  public static <T> T positiveInfinity(Class<T> clazz) {
    return bound(clazz, true);
  }

  public static <T> T negativeInfinity(Class<T> clazz) {
    return bound(clazz, false);
  }

  /**
   * The least value of the type above the given one.
   */
  public static <T> T nextGreater(T value, Class<T> clazz) {
    return step(value, clazz, 1);
  }

  /**
   * The greatest value of the type below the given one.
   */
  public static <T> T previousLess(T value, Class<T> clazz) {
    return step(value, clazz, -1);
  }

  /**
   * Sequences are the store's, one per entity and name.
   */
  public static long getSequenceValue(TransientStoreSession session, Entity e, String sequenceName) {
    return ((TransientSessionImpl) session).getSequenceValue(sequenceKey(e, sequenceName));
  }

  public static long incSequenceValue(TransientStoreSession session, Entity e, String sequenceName) {
    return ((TransientSessionImpl) session).incSequenceValue(sequenceKey(e, sequenceName));
  }

  public static void setSequenceValue(TransientStoreSession session, Entity e, String sequenceName, long value) {
    ((TransientSessionImpl) session).setSequenceValue(sequenceKey(e, sequenceName), value);
  }

  private static String sequenceKey(Entity e, String sequenceName) {
    return e.getId() + "." + sequenceName;
  }

  private static <T> T bound(Class<T> clazz, boolean max) {
    Object result = null;
    if (clazz == Long.class) {
      result = max ? Long.MAX_VALUE : Long.MIN_VALUE;
    } else if (clazz == Integer.class) {
      result = max ? Integer.MAX_VALUE : Integer.MIN_VALUE;
    } else if (clazz == Short.class) {
      result = max ? Short.MAX_VALUE : Short.MIN_VALUE;
    } else if (clazz == Byte.class) {
      result = max ? Byte.MAX_VALUE : Byte.MIN_VALUE;
    } else if (clazz == Double.class) {
      result = max ? Double.POSITIVE_INFINITY : Double.NEGATIVE_INFINITY;
    } else if (clazz == Float.class) {
      result = max ? Float.POSITIVE_INFINITY : Float.NEGATIVE_INFINITY;
    }
    // other types have no bound value: null leaves that end of a range open
    return (T) result;
  }

  private static <T> T step(T value, Class<T> clazz, int delta) {
    Object result = value;
    if (value instanceof Long) {
      result = (Long) value + delta;
    } else if (value instanceof Integer) {
      result = (Integer) value + delta;
    } else if (value instanceof Short) {
      result = (short) ((Short) value + delta);
    } else if (value instanceof Byte) {
      result = (byte) ((Byte) value + delta);
    } else if (value instanceof Double) {
      result = delta > 0 ? Math.nextUp((Double) value) : Math.nextAfter((Double) value, Double.NEGATIVE_INFINITY);
    } else if (value instanceof Float) {
      result = delta > 0 ? Math.nextUp((Float) value) : Math.nextAfter((Float) value, Double.NEGATIVE_INFINITY);
    } else if (value instanceof String && delta > 0) {
      result = value + "\u0000";
    }
    return (T) result;
  }

  /**
   * Gives numbers stored with another width as the asked type.
   */
  private static <T> T convert(Object value, Class<T> type) {
    if (type == null || type.isInstance(value) || !(value instanceof Number)) {
      return (T) value;
    }
    Number n = (Number) value;
    Object result = value;
    if (type == Long.class) {
      result = n.longValue();
    } else if (type == Integer.class) {
      result = n.intValue();
    } else if (type == Short.class) {
      result = n.shortValue();
    } else if (type == Byte.class) {
      result = n.byteValue();
    } else if (type == Double.class) {
      result = n.doubleValue();
    } else if (type == Float.class) {
      result = n.floatValue();
    }
    return (T) result;
  }
}
