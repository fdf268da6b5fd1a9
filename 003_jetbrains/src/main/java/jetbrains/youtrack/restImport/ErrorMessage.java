/*
 * Describes one validation problem for XML output. fieldName and value become attributes, and the
 * element text comes from getMessage, which picks a fixed sentence by type. Only BAD_FORMAT uses
 * format.
 */
package jetbrains.youtrack.restImport;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

@XmlType (name = "error", propOrder = {"value", "fieldName"})
public class ErrorMessage {
  private Type type;
  @XmlAttribute
  private String fieldName;
  @XmlAttribute
  private String value;
  private String format;

  public ErrorMessage() {
  }

  public ErrorMessage(Type type, String fieldName, String value, String format) {
    this.type = type;
    this.fieldName = fieldName;
    this.value = value;
    this.format = format;
  }

  public enum Type {
    BAD_FORMAT,
    NOT_UNIQUE,
    UNKNOWN_VALUE,
    UNKNOWN_FIELD,
    REQUIRED_FIELD,
  }

  @XmlValue
  public String getMessage() {
    // type must be set before this is called, because switching on a null type throws
    // NullPointerException; the no-argument constructor alone leaves it null.
    switch (type) {
      case BAD_FORMAT:
        // For example, a format of "number" yields "number is expected".
        return format + " is expected";
      case NOT_UNIQUE:
        return "Value is not unique";
      case UNKNOWN_VALUE:
        return "Value is unknown";
      case UNKNOWN_FIELD:
        return "Field is unknown";
      case REQUIRED_FIELD:
        return "Field is required";
    }
    return null;
  }

}
