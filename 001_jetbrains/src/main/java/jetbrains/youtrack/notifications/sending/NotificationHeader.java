/*
 * Contract for a header: localized display text plus a short alias.
 */
package jetbrains.youtrack.notifications.sending;

public interface NotificationHeader {
  String getValue();

  String getAlias();
}
