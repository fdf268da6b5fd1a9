/*
 * Contract for a notification template's variables: setting, merging, listing, per-recipient
 * relevance and the root map.
 */
package jetbrains.youtrack.notifications.model;

import java.util.Map;

import jetbrains.exodus.entitystore.Entity;

public interface NotificationTemplateData {
  void set(String var, Object value);
  void merge(NotificationTemplateData data);
  Iterable<String> getAvailableVariables();
  boolean isActualFor(Entity recepient);
  Map getRootMap();
}
