/*
 * Contract for registered converters; TypeConvertManager asks accepts with a class name before
 * calling either direction.
 */
package jetbrains.mps.webr.runtime.converter;

/**
 * Converts values of the types it accepts to and from the strings carried by URLs, cookies,
 * session fields and request parameters.
 */
public interface TypeConverter<T> {
  boolean accepts(String typeName);

  String toString(Object value);

  Object fromString(String typeName, String valueAsString);
}
