/*
 * ConvertException with no value and no cause, whose display text asks for a value instead of
 * quoting one.
 */
package jetbrains.mps.webr.runtime.converter;

/**
 * A converter was given no value where its type needs one.
 */
public class NullConvertException extends ConvertException {
  public NullConvertException(String typeName) {
    super(typeName, null, null);
  }

  public String getDisplayMessage() {
    return "Value is required";
  }
}
