/*
 * Holds the name of a value as a workflow script gives it; toString returns that name, so the
 * reference prints as the plain string.
 */
package jetbrains.youtrack.workflow.wrappers;

/**
 * A value a workflow names by a string, resolved against the field type when it is used.
 */
public class EnumReference {

  private String value;

  public EnumReference(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  public String toString() {
    return value;
  }
}
