/*
 * Stores the alias and value given at construction and returns them unchanged; nothing is looked
 * up or localized here.
 */
package jetbrains.youtrack.notifications.sending;

/**
 * A notification header made on the spot from a fixed alias and an already localized text.
 */
public class NotificationHeaderImpl implements NotificationHeader {
  private String alias;
  private String value;

  public NotificationHeaderImpl(String alias, String value) {
    this.alias = alias;
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  public String getAlias() {
    return alias;
  }
}
