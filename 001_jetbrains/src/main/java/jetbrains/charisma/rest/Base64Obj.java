/*
 * A mutable bean with four properties and no validation, all null until set. created is a boxed
 * Long, so a missing time stays null instead of becoming 0.
 */
package jetbrains.charisma.rest;

/**
 * An attachment as base64 text with its name, visibility group and creation time.
 */
public class Base64Obj {
  private String value;
  private String name;
  private String group;
  private Long created;

  public Base64Obj() {
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getGroup() {
    return group;
  }

  public void setGroup(String group) {
    this.group = group;
  }

  public Long getCreated() {
    return created;
  }

  public void setCreated(Long created) {
    this.created = created;
  }
}
