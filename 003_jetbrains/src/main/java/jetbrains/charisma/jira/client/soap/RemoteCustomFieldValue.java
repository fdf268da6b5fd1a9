/*
 * Pairs a custom field id with the values an issue holds for it; the array is kept and returned by
 * reference, so callers share it with the bean.
 */
package jetbrains.charisma.jira.client.soap;

/**
 * SOAP bean of the values an issue holds in one custom field.
 */
public class RemoteCustomFieldValue {
  private String customfieldId;
  private String[] values;

  public RemoteCustomFieldValue() {
  }

  public String getCustomfieldId() {
    return customfieldId;
  }

  public void setCustomfieldId(String customfieldId) {
    this.customfieldId = customfieldId;
  }

  public String[] getValues() {
    return values;
  }

  public void setValues(String[] values) {
    this.values = values;
  }
}
