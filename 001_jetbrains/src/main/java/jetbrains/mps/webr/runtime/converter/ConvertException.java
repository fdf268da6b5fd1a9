/*
 * Unchecked error raised by type conversion; it carries the target type name and the rejected
 * string.
 */
package jetbrains.mps.webr.runtime.converter;

/**
 * A string could not be turned into a value of the requested type.
 */
public class ConvertException extends RuntimeException {
  private String typeName;
  private String value;

  public ConvertException(String typeName, String value, Throwable cause) {
    super("Can't convert [" + value + "] to [" + typeName + "]", cause);
    this.typeName = typeName;
    this.value = value;
  }

  public String getTypeName() {
    return typeName;
  }

  /**
   * Text shown to users: it names only the value, not the type, and a null value shows as
   * "[null]".
   */
  public String getDisplayMessage() {
    return "Invalid value [" + value + "]";
  }
}
