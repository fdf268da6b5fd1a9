/*
 * Lists the rendered parts of a notification, each with the suffix that distinguishes its
 * template. The static check reports whether a notification has any customized part.
 */
package jetbrains.youtrack.notifications.controller;

import java.util.Set;

import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.youtrack.notifications.main.Notification;

public enum NotificationComponentType {
  EMAIL_SUBJECT("_subject"),
  EMAIL_BODY("_email"),
  JABBER_BODY("_jabber");
  private String suffix;

  NotificationComponentType(String suffix) {
    this.suffix = suffix;
  }

  public String suffix() {
    return suffix;
  }

  /**
   * Returns true when the customized set contains the notification's template id for at least one
   * type. An empty set gives false.
   */
  public static boolean is(Set<String> customized, Notification notification) {
    for (NotificationComponentType type : NotificationComponentType.values()) {
      if (SetSequence.fromSet(customized).contains(notification.getTemplateId(type))) {
        return true;
      }
    }
    return false;
  }
}
