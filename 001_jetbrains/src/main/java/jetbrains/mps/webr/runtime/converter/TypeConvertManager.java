/*
 * Converts between objects and strings in both directions, and both directions share one converter
 * lookup. toString walks the value's superclass chain, and fromString uses the requested class
 * name. Each falls back to built-in rules when no registered converter accepts the name. Lookups
 * are cached per class name in a concurrent map, misses included, and the cache is emptied
 * whenever the converter list is replaced. Entity conversion needs a current transient session on
 * the calling thread.
 */
package jetbrains.mps.webr.runtime.converter;

import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityRemovedInDatabaseException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Bean "typeConvertManager". Turns values passed through URLs, cookies, session fields and request
 * parameters into strings and back. Registered converters come first; then strings, primitives and
 * their boxes, dates (milliseconds), enums (constant name) and entities (id string, resolved in
 * the current transient session; a sequence of them as their ids, comma-separated, as the page's script
 * sends a selection). Null and "" stand for each other; a boolean that is not there (an
 * unchecked checkbox) is false.
 */
public class TypeConvertManager {
  /**
   * Marks a cached miss. ConcurrentHashMap cannot hold null values, so this placeholder is stored
   * instead, and getConverter turns it back into null.
   */
  private static final TypeConverter NONE = new FixedClassConverter(Void.class) {
    public String toString(Object value) {
      return null;
    }

    public Object fromString(String typeName, String valueAsString) {
      return null;
    }
  };

  private List<TypeConverter> converters = new ArrayList<TypeConverter>();
  private final Map<String, TypeConverter> convertersByType = new ConcurrentHashMap<String, TypeConverter>();

  public void setConverters(List<TypeConverter> converters) {
    this.converters = converters;
    // The cached answers were worked out from the old list, so they are dropped.
    convertersByType.clear();
  }

  public String toString(Object value) {
    if (value == null) {
      return "";
    }
    // Only superclasses are visited, not interfaces. An Integer is served by a converter
    // registered for java.lang.Number when none accepts java.lang.Integer.
    for (Class c = value.getClass(); c != null; c = c.getSuperclass()) {
      TypeConverter converter = getConverter(c.getName());
      if (converter != null) {
        return converter.toString(value);
      }
    }
    if (value instanceof Entity) {
      return ((Entity) value).getId().toString();
    }
    if (value instanceof Enum) {
      return ((Enum) value).name();
    }
    if (value instanceof Date) {
      return String.valueOf(((Date) value).getTime());
    }
    return value.toString();
  }

  /**
   * className is a Java class name or a primitive keyword such as "int". Failures of the built-in
   * rules are wrapped in a ConvertException, while a ConvertException thrown by a nested call is
   * rethrown as it is.
   */
  public Object fromString(String value, String className) {
    TypeConverter converter = getConverter(className);
    if (converter != null) {
      return converter.fromString(className, value);
    }
    if (String.class.getName().equals(className)) {
      return value;
    }
    // Null and "" are treated alike. A string of spaces is not empty; trimmed to "", it then fails
    // to parse as a number.
    boolean empty = value == null || value.length() == 0;
    try {
      if ("boolean".equals(className) || Boolean.class.getName().equals(className)) {
        // Only "true" or "on", in any case, give true; anything else, a missing value included,
        // gives false and never an error.
        return !empty && toBoolean(value);
      }
      if ("int".equals(className) || "long".equals(className) || "short".equals(className) || "byte".equals(className) || "double".equals(className) || "float".equals(className)) {
        // Primitives cannot be null, so an empty value gives zero: "" as int is 0, and as double
        // it is 0.0.
        return empty ? fromPrimitive(className, "0") : fromPrimitive(className, value.trim());
      }
      if ("char".equals(className)) {
        return empty ? '\0' : value.charAt(0);
      }
      if (empty) {
        return null;
      }
      if (Integer.class.getName().equals(className)) {
        return Integer.valueOf(value.trim());
      }
      if (Long.class.getName().equals(className)) {
        return Long.valueOf(value.trim());
      }
      if (Double.class.getName().equals(className)) {
        return Double.valueOf(value.trim());
      }
      if (Float.class.getName().equals(className)) {
        return Float.valueOf(value.trim());
      }
      if (Short.class.getName().equals(className)) {
        return Short.valueOf(value.trim());
      }
      if (Byte.class.getName().equals(className)) {
        return Byte.valueOf(value.trim());
      }
      if (Character.class.getName().equals(className)) {
        return value.charAt(0);
      }
      // Each comma-separated part is converted as an entity, keeping the order. A blank part, an
      // invalid id or a removed entity becomes a null element rather than an error.
      if (Iterable.class.getName().equals(className)) {
        List<Object> entities = new ArrayList<Object>();
        for (String id : value.split(",")) {
          entities.add(fromString(id.trim(), Entity.class.getName()));
        }
        return entities;
      }
      // The class is loaded through the thread's context class loader; an unknown name ends in a
      // ConvertException that wraps the ClassNotFoundException.
      Class clazz = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
      if (Entity.class.isAssignableFrom(clazz)) {
        TransientStoreSession session = DnqUtils.getCurrentTransientSession();
        try {
          return session.getEntity(session.toEntityId(value));
        } catch (IllegalArgumentException notAnId) {
          // Callers try other forms first (e.g. an issue id) and answer null as "not found".
          return null;
        } catch (EntityRemovedInDatabaseException noSuchEntity) {
          return null;
        }
      }
      if (clazz.isEnum()) {
        // The value must be the exact constant name, as toString writes it.
        return Enum.valueOf(clazz, value);
      }
      if (Date.class.isAssignableFrom(clazz)) {
        return new Date(Long.parseLong(value.trim()));
      }
    } catch (ConvertException e) {
      throw e;
    } catch (Exception e) {
      throw new ConvertException(className, value, e);
    }
    // A class that is not an entity, an enum or a date has no built-in rule.
    throw new ConvertException(className, value, null);
  }

  private static boolean toBoolean(String value) {
    return "true".equalsIgnoreCase(value) || "on".equalsIgnoreCase(value);
  }

  private static Object fromPrimitive(String className, String value) {
    if ("int".equals(className)) {
      return Integer.parseInt(value);
    }
    if ("long".equals(className)) {
      return Long.parseLong(value);
    }
    if ("short".equals(className)) {
      return Short.parseShort(value);
    }
    if ("byte".equals(className)) {
      return Byte.parseByte(value);
    }
    if ("double".equals(className)) {
      return Double.parseDouble(value);
    }
    return Float.parseFloat(value);
  }

  /**
   * The first registered converter that accepts the name wins, so the list order sets the
   * priority.
   */
  private TypeConverter getConverter(String className) {
    TypeConverter converter = convertersByType.get(className);
    if (converter == null) {
      converter = NONE;
      for (TypeConverter c : converters) {
        if (c.accepts(className)) {
          converter = c;
          break;
        }
      }
      convertersByType.put(className, converter);
    }
    return converter == NONE ? null : converter;
  }
}
