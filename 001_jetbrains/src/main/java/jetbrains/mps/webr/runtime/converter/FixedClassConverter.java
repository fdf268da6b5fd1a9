/*
 * Partial TypeConverter whose accepts matches one class by Class.getName, so nested classes are
 * named with "$".
 */
package jetbrains.mps.webr.runtime.converter;

/**
 * Base of the converters written for one class: accepts exactly that class's name.
 */
public abstract class FixedClassConverter implements TypeConverter {
  private final Class clazz;

  protected FixedClassConverter(Class clazz) {
    this.clazz = clazz;
  }

  public boolean accepts(String typeName) {
    return clazz.getName().equals(typeName);
  }
}
