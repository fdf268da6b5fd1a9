/*
 * A named, ordered set of notifications with a localized title, a customizable flag and an ordinal
 * used for sorting. Notifications join through the package-private add, which
 * Notification.setGroups calls. The group can list every template file name its members use.
 */
package jetbrains.youtrack.notifications.main;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.notifications.controller.NotificationComponentType;

public class NotificationGroup {
  /**
   * A LinkedHashSet keeps insertion order and ignores a notification added twice.
   */
  private Set<Notification> notifications = SetSequence.fromSet(new LinkedHashSet<Notification>());

  private String myL10n_title_id;

  private boolean myCustomizable;
  private int myOrdinal;

  public NotificationGroup() {
  }

  /**
   * Package-private so that only code in this package, such as Notification.setGroups, can add
   * members.
   */
  void add(Notification notification) {
    SetSequence.fromSet(notifications).addElement(notification);
  }

  // iteration order is the order in which notifications were added

  public Iterable<Notification> getNotifications() {
    // The live set is returned, so later additions appear in an iteration already handed out.
    return notifications;
  }

  public boolean contains(Notification notification) {
    return SetSequence.fromSet(notifications).contains(notification);
  }

  /**
   * One id per notification and component type. For example, two notifications and three component
   * types give up to six file names. The HashSet does not keep their order.
   */
  public Set<String> getAllFreemarkerIds() {
    Set<String> ids = SetSequence.fromSet(new HashSet<String>());
    for (Notification nt : SetSequence.fromSet(notifications)) {
      for (NotificationComponentType type : NotificationComponentType.values()) {
        SetSequence.fromSet(ids).addElement(nt.getTemplateId(type));
      }
    }
    return ids;
  }

  public String getTitle() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(getL10n_title_id());
  }

  private String getL10n_title_id() {
    return myL10n_title_id;
  }

  public void setL10n_title_id(String value) {
    myL10n_title_id = value;
  }

  public boolean getCustomizable() {
    return myCustomizable;
  }

  public void setCustomizable(boolean value) {
    myCustomizable = value;
  }

  public int getOrdinal() {
    return myOrdinal;
  }

  public void setOrdinal(int value) {
    myOrdinal = value;
  }
}
