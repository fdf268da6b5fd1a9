/*
 * Adds to the inherited id and name a type string, an option array and two flags, each kept
 * exactly as given with no checks.
 */
package jetbrains.charisma.jira.client.soap;

/**
 * SOAP bean of a JIRA custom field: its type and, for option fields, the option values.
 */
public class RemoteCustomField extends RemoteNamedObject {
  private String type;
  /**
   * Stored and returned as the same array reference; null when never set.
   */
  private String[] values;
  /**
   * Both flags default to false until set.
   */
  private boolean multiValued;
  private boolean multiSettable;

  public RemoteCustomField() {
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String[] getValues() {
    return values;
  }

  public void setValues(String[] values) {
    this.values = values;
  }

  public boolean isMultiValued() {
    return multiValued;
  }

  public void setMultiValued(boolean multiValued) {
    this.multiValued = multiValued;
  }

  public boolean isMultiSettable() {
    return multiSettable;
  }

  public void setMultiSettable(boolean multiSettable) {
    this.multiSettable = multiSettable;
  }
}
