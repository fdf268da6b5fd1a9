/*
 * Converts ColorCodingWrapper values to and from strings for the web runtime's type conversion,
 * using the wrapper's string id as the text form.
 */
package jetbrains.youtrack.agile.common.persistence;

import jetbrains.mps.webr.runtime.converter.NullConvertException;
import jetbrains.mps.webr.runtime.converter.TypeConverter;

public class colorCodingWrapperConverter implements TypeConverter {
  public boolean accepts(String type) {
    return ColorCodingWrapper.class.getName().equals(type);
  }

  public String toString(Object object) {
    ColorCodingWrapper wrapper = (ColorCodingWrapper) object;
    return wrapper.getStringId();
  }

  public Object fromString(String type, String arg) {
    // Null text raises NullConvertException and never reaches the wrapper's parser.
    if (arg == null) {
      throw new NullConvertException(type);
    }
    return ColorCodingWrapper.fromString(arg);
  }
}
